/*
 * Gates entry to MainActivity behind the microphone permission. On the first onResume it either
 * opens MainActivity directly below API 23, or checks RECORD_AUDIO and asks for it with request
 * code 100. onRequestPermissionsResult answers that request: it opens MainActivity when every
 * entry is granted, or shows a blocking dialog that asks again on a denial. Each path that opens
 * MainActivity also calls finish, so Back does not return here. Two further helpers read
 * permission data from the PackageManager: the permissions this app holds, and every permission on
 * the device gathered group by group.
 */
package co.com.quatedex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermisosActivity extends Activity {

    String PACKAGE_NAME = "com.example.clientapp";

    String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO};

    /**
     * Stays true only until the first onResume. The system permission dialog pauses and resumes
     * this activity, so without the flag each return from it would start a new request or a second
     * launch of MainActivity.
     */
    boolean primerVez = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_splash);

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (primerVez) {
            // API 23 and above ask at runtime. API 22 and below go straight to MainActivity.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                checkPermissions();
            } else {

                Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            primerVez = false;
        }
    }

    /**
     * Collects the entries of permissionsArray not yet granted. If any remain, it asks for them
     * and returns false, leaving the answer to onRequestPermissionsResult. If none remain, it
     * opens MainActivity, finishes and returns true. The request code 100 must match the one
     * tested in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        int result;

        String[] permissionsArray =
                {
                        Manifest.permission.RECORD_AUDIO
                };
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissionsArray) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
            return false;
        } else {
            Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int contador = 0;
        // isDenied turns true on the first denied entry and stops the loop. contador counts
        // only the grants seen before that point.
        if (requestCode == 100) {
            boolean isDenied = false;
            // grantResults is indexed in step with permissions, so entry i is the answer for
            // permissions[i].
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                    break;
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    contador++;
                }
            }

            // The dialog cannot be cancelled, so Ok is the only way out. On API 23 and above it
            // asks for the permission again.
            if (isDenied) {
                // If the user grants on the repeated request, onRequestPermissionsResult runs
                // again and the contador check below opens MainActivity.
                new AlertDialog.Builder(CheckPermisosActivity.this)
                        .setTitle("Permissions Required")
                        .setMessage("Please Establish Permissions to Use the Application")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (android.os.Build.VERSION.SDK_INT >= 23) {
                                    checkPermissions();
                                } else {

                                    Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        })
                        .show();

            }

            // This also runs after the denied branch, but there contador stays below
            // permissions.length, so only a full grant leads here. An empty permissions array
            // makes both sides 0 and also opens MainActivity.
            if (contador == permissions.length) {
                Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Returns an array as long as the app's requested permissions, with each granted name at its
     * own index and null where it is not granted. For example, three requested with only the
     * second granted gives {null, name, null}. If the package lookup throws, the stack trace is
     * printed and null is returned.
     */
    protected String[] getPermissionsByPackageName() {
        String packageName = getApplicationContext().getPackageName();
        String[] permissions = null;
        StringBuilder sb = new StringBuilder();
        int c = 1;
        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            permissions = new String[pi.requestedPermissions.length];

            for (int i = 0; i < pi.requestedPermissions.length; i++) {
                if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    String perm = pi.requestedPermissions[i];
                    sb.append(c++ + ". " + perm + "\n");
                    permissions[i] = perm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return permissions;
    }

    /**
     * Gathers every permission the PackageManager lists, group by group. The null appended to the
     * group list makes the loop also query with a null group name, which returns the permissions
     * that belong to no group. A group whose lookup throws NameNotFoundException adds nothing, and
     * the loop goes on.
     */
    public static List<PermissionInfo> getAllPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();

        List<android.content.pm.PermissionInfo> result = new ArrayList<PermissionInfo>();
        List<android.content.pm.PermissionGroupInfo> rootPermissionGroups = packageManager.getAllPermissionGroups(0);

        // Additional "fake" group for ungrouped permissions
        rootPermissionGroups.add(null);

        // Obtain all permissions by group
        for (android.content.pm.PermissionGroupInfo permissionGroup : rootPermissionGroups) {
            String groupName = null;
            if (null != permissionGroup) {
                groupName = permissionGroup.name;
            }

            try {
                result.addAll(packageManager.queryPermissionsByGroup(groupName, 0));
            } catch (PackageManager.NameNotFoundException nameException) {
                // Ignore it
            }
        }

        return result;
    }
}

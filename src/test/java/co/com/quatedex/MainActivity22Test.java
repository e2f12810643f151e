package co.com.quatedex;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity22Test extends ReceiverTest<MainActivity22> {

    public MainActivity22Test() {
        super(MainActivity22.class, 8000, MainActivity22::findDTMF, MainActivity22::captura,
                receiver -> receiver.ejecutando = false, receiver -> receiver.tareaAsincrona);
    }
}

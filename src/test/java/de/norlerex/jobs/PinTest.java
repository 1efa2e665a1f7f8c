package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import backend.BackendServer;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.PinActivity;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import device.AndroidKeyStoreProvider;
import java.security.Security;
import java.util.concurrent.Executor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Fingerprint: the PIN kept behind the fingerprint (BiometricUtil, on the keystore stand-in) unlocks the next start.
 * PIN set, unlock and lockout without it: LoginTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinTest.FingerprintSensor.class)
public class PinTest {
    @Before public void startDevice() throws Exception {
        BackendServer.start();
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);   // a sensor with an enrolled finger
    }

    @After public void stopBackend() { BackendServer.stop(); }

    @Test
    public void fingerprintUnlocksTheNextStart() {
        AppDriver app = new AppDriver();
        app.launch();
        app.login("mmustermann", "Sommer2024!");
        app.enterPin("1234");
        app.answer(DialogInterface.BUTTON_POSITIVE);   // yes to the offer of fingerprint login: the PIN is encrypted
        FingerprintSensor.touch();
        assertEquals(OrdersActivity.class, app.follow().getClass());
        assertTrue(SettingsService.INSTANCE.getSettings().getFingerprint());

        AppDriver next = new AppDriver();
        Activity pin = next.launch();
        assertEquals(PinActivity.class, pin.getClass());
        FingerprintSensor.touch();                     // no PIN typed: the finger decrypts it
        AppDriver.waitFor("the orders", () -> next.follow() != pin);
        assertEquals(OrdersActivity.class, next.current().getClass());
    }

    /**
     * The device's fingerprint sensor behind BiometricPrompt: keeps the prompt the app shows and, touched, answers it as
     * the system does for an enrolled finger, handing back the CryptoObject the app authenticated with.
     */
    @Implements(BiometricPrompt.class)
    public static class FingerprintSensor extends ShadowBiometricPrompt {
        private static Runnable finger;

        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, 2));   // BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC
            finger = () -> executor.execute(() -> callback.onAuthenticationSucceeded(result));
        }

        static void touch() {
            AppDriver.waitFor("the fingerprint prompt", () -> finger != null);
            Runnable f = finger;
            finger = null;
            f.run();
            AppDriver.idle();
        }
    }
}

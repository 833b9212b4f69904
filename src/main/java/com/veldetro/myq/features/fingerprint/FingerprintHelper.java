/*
 * Sets up fingerprint login on API 23 and later. prepareUi generates an AES key in the Android
 * keystore that is bound to user authentication, and initialises an AES/CBC/PKCS7 cipher with it.
 * It then wraps the cipher in a CryptoObject and builds a FingerprintUiCallback over the given
 * views. startAuthentication hands that CryptoObject to the callback, which reports back through
 * onFingerprintSuccess or onFingerprintReset. onFingerprintSuccess runs the caller's success
 * callback and restarts scanning; onFingerprintReset restarts scanning after 30 seconds.
 * stopAuthentication cancels both the pending restart and the active scan. Below API 23 the
 * manager stays null, prepareUi and startAuthentication do nothing, and both availability checks
 * return false.
 */
package com.veldetro.myq.features.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetro.android.liftmaster.myq.AppServices;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper implements FingerprintUiCallback.FingerprintUiListener {

    /**
     * These are set by initCipher on each prepareUi call; createKey reads keyStore and
     * keyGenerator, so both must be assigned before it runs.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    /**
     * Wraps cipher so the system can tie a successful scan to the authentication-bound key; it
     * stays null until prepareUi runs on API 23 or later.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiCallback uiCallback;
    private FingerprintSuccessCallback successCallback;

    private FingerprintManager fingerprintManager;

    private Handler resetHandler;
    /**
     * Held in a final field so that removeCallbacks in stopAuthentication matches the exact
     * instance that onFingerprintReset posted.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            startAuthentication();
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintHelper() {

        // Below API 23 this field stays null, which makes both availability checks return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = AppServices.getApplication().getSystemService(FingerprintManager.class);
        }
    }

    /**
     * The order matters: the keystore and generator are created first because createKey uses them,
     * and the key is generated under its alias before it is read back. Checked keystore and key
     * errors escape as RuntimeException, and any other exception yields false.
     */
    private boolean initCipher() {
        keyStore = createKeyStore();
        keyGenerator = createKeyGenerator();
        cipher = createCipher(keyStore);
        createKey();

        try {
            // An Android keystore must be loaded, with a null parameter, before getKey can be
            // called on it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("MyQ_SecretKey", null);
            // The cipher must be initialised before it can be wrapped in a CryptoObject for
            // authentication; encrypt mode is the only mode used here.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Cipher createCipher(KeyStore keyStore) {
        try {
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    @Override
    public void onFingerprintSuccess() {
        if (successCallback != null) {
            successCallback.onSuccess();
        }
        startAuthentication();
    }

    /**
     * Must run before startAuthentication, which does nothing while uiCallback is null. Each call
     * generates the key again and replaces the cipher, the CryptoObject and the UI callback. A
     * scan started on a replaced callback can no longer be cancelled through stopAuthentication.
     */
    public void prepareUi(ImageView iconView, TextView textView, FingerprintSuccessCallback successCallback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initCipher();
            this.successCallback = successCallback;
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            uiCallback = new FingerprintUiCallback(iconView, textView, this);
        }
    }

    @Override
    public void onFingerprintReset() {
        // Restarts authentication after a delay
        if (resetHandler == null) {
            resetHandler = new Handler();
        }
        resetHandler.postDelayed(resetRunnable, 30000);
    }

    /**
     * Requires API 23, the fingerprint permission, sensor hardware and at least one enrolled
     * fingerprint; isHardwareAvailable makes the same check without the enrollment condition.
     */
    public boolean isFingerprintAvailable() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        if (ActivityCompat.checkSelfPermission(AppServices.getApplication(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints());
    }

    public boolean isHardwareAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(AppServices.getApplication(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public KeyStore createKeyStore() {
        try {
            // "AndroidKeyStore" names the platform provider, whose keys can be bound to user
            // authentication.
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public KeyGenerator createKeyGenerator() {
        try {
            // Generating through the same provider places the key in the Android keystore, where
            // initCipher later finds it by its alias.
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    /**
     * Precondition: keyStore and keyGenerator are already set, as initCipher does. The key allows
     * encrypt and decrypt with CBC and PKCS7, and it needs user authentication before it can be
     * used.
     */
    public boolean createKey() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyStore.load(null);
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder("MyQ_SecretKey",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                return true;
            }
            return false;
        } catch (IllegalStateException e) {
            Toast.makeText(AppServices.getApplication(),
                    "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                    Toast.LENGTH_LONG).show();
            return false;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void startAuthentication() {
        // Needs prepareUi to have run; it is reused after each success and after each delayed
        // reset, with the CryptoObject built by the latest prepareUi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uiCallback != null) {
            uiCallback.authenticate(cryptoObject);
        }
    }

    public void stopAuthentication() {
        // Removing the pending restart first stops a reset posted earlier from starting a new scan
        // after this stop.
        if (resetHandler != null) {
            resetHandler.removeCallbacks(resetRunnable);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uiCallback != null) {
            // cancel marks the callback as cancelled, so the error callback that follows shows no
            // message and schedules no restart.
            uiCallback.cancel();
        }
    }

    public interface FingerprintSuccessCallback {
        void onSuccess();
    }
}

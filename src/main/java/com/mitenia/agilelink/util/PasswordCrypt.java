package com.mitenia.agilelink.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps one password encrypted with an AES-GCM key held in the Android Key Store under KEY_ALIAS.
 * The Base64 ciphertext and its IV are stored in private shared prefs. Encryption needs API 23 or
 * later; on older devices encryptAndSave returns false and decryption returns null.
 */
public class PasswordCrypt {

    private static final String TAG = "PasswordCrypt";
    private static final String SHARED_PREF_NAME = "SAVED_TO_SHARED";
    private static final String ENC_PASSWORD = "ENC_PASSWORD";
    private static final String PUBLIC_IV = "PUBLIC_IV";
    private static final String KEY_ALIAS = "KEY_AMAP";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore"; //Default Key Store for Android
    private static final String ENCRYPTED_KEY = "ENCRYPTED_KEY";
    /**
     * Block mode and padding must match what createKey() allows for the key, or Cipher.init fails.
     */
    private static final String AES_MODE_M = KeyProperties.KEY_ALGORITHM_AES + '/'
            + KeyProperties.BLOCK_MODE_GCM + '/'
            + KeyProperties.ENCRYPTION_PADDING_NONE;

    //Get Clear Pwd
    public static String getClearPassword(Context context) { //We only need a context

        // Returns null when no password was saved or when decryption fails for any caught reason.
        SharedPreferences pref =
                context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        //INPUT: UserPassword Saved as Shared Prefs
        String encPWD = pref.getString(ENC_PASSWORD, null); //Retreieve the encrypted Password
        if(encPWD!=null) {
            //Decrypt Pwd
            String clearPWD = decrypt(context, encPWD); //Attempt to decrypt Pwd
            return clearPWD;
        }
        return null;
    }

    /**
     * Encrypts the PWD and saves it as a Shared Pref.
     * Creates the key first if no IV is saved yet; every encryption saves its own IV.
     *
     * @param context context used to reach the Shared Prefs
     * @param clearPWD password in cleartext
     * @return true if the encrypted password was saved
     */
    public static boolean encryptAndSave(Context context, String clearPWD){ // We only need a context
        //INPUT: User Password in cleartext

        // Check for Android Level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check for SharedPrefs

            SharedPreferences pref =
                    context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);


            // A saved IV marks that the key already exists, so the key is generated only while no
            // IV is stored. If the Key Store entry is lost while the IV remains, this method does
            // not create it again.
            String publicIV = pref.getString(PUBLIC_IV,null);


            // Generating under an existing alias replaces that key, which makes any earlier
            // ciphertext undecryptable.
            if(publicIV==null){
                //create a key
                createKey();
            }

            //try encrypt with the key from the Key Store
            try{
                Cipher c = Cipher.getInstance(AES_MODE_M);

                // Initialize Cipher for encryption; the Key Store picks a new random IV
                c.init(Cipher.ENCRYPT_MODE, getAESKeyFromKS());

                // OUTPUT: Encrypt the UserPassword
                byte[] encodedBytes    = c.doFinal(clearPWD.getBytes("UTF-8"));
                // GCM appends a 16-byte tag. For example, an 8-byte UTF-8 password gives 24
                // ciphertext bytes, which encode to 32 Base64 characters.
                String encPwd = Base64.encodeToString(encodedBytes,Base64.DEFAULT);
                // Each call produces a new IV, and decryption needs exactly this one. That is why
                // the IV and the ciphertext are written in the same edit.
                String usedIV = Base64.encodeToString(c.getIV(), Base64.DEFAULT);
                // SAVE the encrypted Pwd and its IV as Shared Prefs
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(PUBLIC_IV, usedIV);
                edit.putString(ENC_PASSWORD, encPwd);
                // apply() writes asynchronously, so true means the write was queued, not that it
                // is already on disk.
                edit.apply();

                return true; // the encrypted Pwd was saved

            } catch (InvalidKeyException e) {
                Log.e(TAG,"Invalid key trying to decrypt password: "+e);
            }catch (NoSuchAlgorithmException nsa) {
                Log.e(TAG,"No such algorithm trying to decrypt password: "+nsa);
            } catch (IllegalBlockSizeException ibs) {
                Log.e(TAG,"Illegal block size trying to decrypt password: "+ibs);
            } catch (BadPaddingException bpe) {
                Log.e(TAG,"Bad padding exception trying to decrypt password: "+bpe);
            } catch (InvalidAlgorithmParameterException iap) {
                Log.e(TAG,"Invalid parameter exception trying to decrypt password: " + iap);
            } catch (KeyStoreException kse){
                Log.e(TAG,"Key store exception trying to decrypt password: " + kse);
            } catch (CertificateException ce){
                Log.e(TAG,"Certificate exception trying to decrypt password: " + ce);
            } catch (UnrecoverableKeyException uke){
                Log.e(TAG,"Invalid Unrecoverable key exception trying to decrypt password: " + uke);
            } catch (IOException ioe) {
                Log.e(TAG,"IO exception trying to decrypt password: " + ioe);
            } catch (NoSuchPaddingException nsp) {
                Log.e(TAG,"No such padding exception trying to decrypt password: " + nsp);
            } catch (NoSuchProviderException nspe) {
                Log.e(TAG,"No such Provider exception trying to decrypt password: " + nspe);
            }
        }
        return false;
    }

    /**
     * Method that generates an AES key in the Android Key Store
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void createKey() {
        // @TargetApi only silences lint, so this runtime check is what keeps older devices from
        // reaching Key Store APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder

                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | NoSuchProviderException
                    | InvalidAlgorithmParameterException e) {
                // This unchecked exception is not among those caught in encryptAndSave, so it
                // propagates to that method's caller.
                throw new RuntimeException("Failed to create a symmetric key", e);
            }

        }

    }

    /**
     * FUNCTION that generates a Random IV that is PUBLIC and Saves the IV as a Shared Preference
     * @param ctx context used to reach the Shared Prefs
     */
    private static void generateRandomIV(Context ctx) {

        SharedPreferences pref =
                ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        String publicIV = pref.getString(PUBLIC_IV,null);

        if(publicIV==null){

            byte[] generated = new SecureRandom().generateSeed(12);
            String generatedIVstr = Base64.encodeToString(generated,Base64.DEFAULT);

            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PUBLIC_IV, generatedIVstr);
            edit.apply();
        }
    }

    /**
     * Method That Gets the KEY from the KEY STORE
     * @return the key stored under KEY_ALIAS
     */
    private static Key getAESKeyFromKS() throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            KeyStoreException, CertificateException, IOException,
            UnrecoverableKeyException {

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);

        // The Android Key Store must be loaded before use. It takes no stream because its entries
        // are held by the system.
        keyStore.load(null);
        // Key Store entries have no password, hence null. KeyStore.getKey returns null when the
        // alias does not exist.
        return keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * decrypt method
     * @param encrypted - encrypted message
     * @param context - context
     * @return the decrypted value
     */
    private static String decrypt(Context context, String encrypted) {

        SharedPreferences pref =
                context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);


        // Because encryptAndSave writes IV and ciphertext together, an IV is present whenever
        // getClearPassword reaches this point.
        String publicIV = pref.getString(PUBLIC_IV,null);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The 128-bit tag length must match the tag produced at encryption, which is GCM's
                // 16-byte default.
                Cipher c = Cipher.getInstance(AES_MODE_M);

                // Initialize Cipher for decryption
                c.init(Cipher.DECRYPT_MODE, getAESKeyFromKS(), new GCMParameterSpec(128,Base64.decode(publicIV, Base64.DEFAULT)));


                byte[] decodedValue = Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT);

                // doFinal checks the GCM tag. A wrong key, wrong IV or altered ciphertext throws
                // AEADBadTagException, a BadPaddingException, which is caught below and leads to a
                // null result.
                byte[] decryptedVal = c.doFinal(decodedValue);

                // Android's default charset is UTF-8, matching the encoding used in
                // encryptAndSave.
                return new String(decryptedVal);

            } catch (InvalidKeyException e) {
                Log.e(TAG,"Invalid key trying to decrypt password: "+e);
            }catch (NoSuchAlgorithmException nsa) {
                Log.e(TAG,"No such algorithm trying to decrypt password: "+nsa);
            } catch (IllegalBlockSizeException ibs) {
                Log.e(TAG,"Illegal block size trying to decrypt password: "+ibs);
            } catch (BadPaddingException bpe) {
                Log.e(TAG,"Bad padding exception trying to decrypt password: "+bpe);
            } catch (InvalidAlgorithmParameterException iap) {
                Log.e(TAG,"Invalid parameter exception trying to decrypt password: " + iap);
            } catch (KeyStoreException kse){
                Log.e(TAG,"Key store exception trying to decrypt password: " + kse);
            } catch (CertificateException ce){
                Log.e(TAG,"Certificate exception trying to decrypt password: " + ce);
            } catch (UnrecoverableKeyException uke){
                Log.e(TAG,"Invalid Unrecoverable key exception trying to decrypt password: " + uke);
            } catch (IOException ioe) {
                Log.e(TAG,"IO exception trying to decrypt password: " + ioe);
            } catch (NoSuchPaddingException nsp) {
                Log.e(TAG,"No such padding exception trying to decrypt password: " + nsp);
            } catch (NoSuchProviderException nspe) {
                Log.e(TAG,"No such Provider exception trying to decrypt password: " + nspe);
            }
        }
        return null;
    }

}

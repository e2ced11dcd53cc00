/*
 * Builds and reads encrypted authorization tokens of the form
 * fromCluster|base64url(IV)|base64url(AES-CBC ciphertext). The generate methods assemble a
 * plaintext of toCluster, userId, epoch millis, the low 32 bits of nanoTime and optional JSON
 * expand. generateToken encrypts that plaintext under a fresh random IV and a key decoded from the
 * caller's secret. On the receiving side, getDecipherBundle splits and decodes the outer token,
 * and decipherToken decrypts it and parses the fields into a DecipherContent. verifyWiseOSToken
 * chains those two calls using SECRET_MAP, keyed by the token's clear cluster field.
 */
package com.norvalio.main.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * {SOURCE} | {BASE64(IV)} | {BASE64(SECRET_ENCODE({DEST}|{USERID}|
 * {CURRENTTIME}|{NANOTIME}))}
 */
public class TokenUtil {

    /**
     * Separator for both the outer token and the decrypted content. Splitter treats it as a
     * literal character, so no field value other than the trailing expand may contain "|" or the
     * fields after it shift.
     */
    private static final String TOKEN_SPLIT = "|";

    /**
     * Keys are the cluster field from a token's first part; values are base64url secrets that
     * decodeBytes turns into AES key bytes. A cluster absent from the map gives a null secret, and
     * decodeBytes then throws NullPointerException.
     */
    private static final Map<String, String> SECRET_MAP = new HashMap<String, String>() {
        {
            put("1", "PLACEHOLDER_SECRET_KEY_1");
            put("1491", "PLACEHOLDER_SECRET_KEY_1491");
        }
    };

    /**
     * Each thread gets its own SecureRandom, created on its first get; here it is used only to
     * fill IVs.
     */
    public final static ThreadLocal<Random> RAND = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new SecureRandom();
        }
    };

    /**
     * get decipherBundle from atoken.
     * 
     * @param token
     * @return
     */
    public static DecipherBundle getDecipherBundle(String token) {
        // Needs at least three "|"-separated parts, or iter.next() throws NoSuchElementException;
        // any parts after the third are ignored. The DecipherBundle constructor decodes the IV and
        // ciphertext at once, so a malformed part throws IllegalArgumentException here, before any
        // decryption.
        Iterator<String> iter = Splitter.on(TOKEN_SPLIT).split(token).iterator();
        String fromCluster = iter.next();
        String ivString = iter.next();
        String cipherText = iter.next();
        return new DecipherBundle(fromCluster, ivString, cipherText);
    }

    /**
     * Reverses generateToken: decrypts with the bundle's IV, then splits the UTF-8 plaintext into
     * fields. A wrong key or altered ciphertext usually surfaces as BadPaddingException from
     * doFinal.
     */
    public static DecipherContent decipherToken(DecipherBundle bundle, String secretKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // A null secret throws NullPointerException here. A decoded length other than 16, 24 or 32
        // bytes makes init throw InvalidKeyException.
        byte[] myKey = decodeBytes(secretKey);

        // aes cbc, key size follows the decoded secret
        SecretKeySpec secretKeySpec = new SecretKeySpec(myKey, "AES");

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs the same 16-byte IV that encryption used; an IV of any other length makes init
        // throw InvalidAlgorithmParameterException.
        aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(bundle.getIv()));
        byte[] decipher = aesCipher.doFinal(bundle.getCipherBytes());
        String decipherText = new String(decipher, "utf-8");

        // Limit 5 keeps everything after the fourth separator as one expand string, so JSON in it
        // may contain "|". For example, c2|u7|1700|42|{"a":"x|y"} yields expand {"a":"x|y"}.
        Iterator<String> iter = Splitter.on(TOKEN_SPLIT).limit(5).split(decipherText).iterator();
        DecipherContent content = new DecipherContent();
        content.setToCluster(iter.next());
        content.setUserId(iter.next());
        // Non-numeric time fields throw NumberFormatException, which verifyWiseOSToken's catch
        // also turns into false.
        content.setTime(Long.parseLong(iter.next()));
        content.setNanoTime(Long.parseLong(iter.next()));
        // Tokens built without expand have only four fields, so expand stays null, and getExpand
        // maps that to an empty object.
        if (iter.hasNext()) {
            content.setExpand(iter.next());
        }
        return content;
    }

    /**
     * Builds a token whose content also carries the expand object as JSON.
     */
    public static AToken generateAuthorizeToken(String fromCluster, String toCluster, String userId, String secretKey,
            JSONObject expand) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The plaintext is toCluster|userId|epoch millis|low 32 bits of nanoTime, the same order
        // decipherToken reads back.
        StringBuilder sb = new StringBuilder();
        sb.append(toCluster).append(TOKEN_SPLIT).append(userId).append(TOKEN_SPLIT).append(System.currentTimeMillis())
                .append(TOKEN_SPLIT).append(TokenUtil.get10numbers(TokenUtil.getNanoTime()));
        // With a null expand, the content matches what the four-argument overload builds.
        if (expand != null) {
            sb.append(TOKEN_SPLIT).append(JSON.toJSONString(expand));
        }
        return generateToken(fromCluster, secretKey, sb.toString());
    }

    /**
     * Same content layout as the expand overload, with no fifth field.
     */
    public static AToken generateAuthorizeToken(String fromCluster, String toCluster, String userId, String secretKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        StringBuilder sb = new StringBuilder();
        sb.append(toCluster).append(TOKEN_SPLIT).append(userId).append(TOKEN_SPLIT).append(System.currentTimeMillis())
                .append(TOKEN_SPLIT).append(TokenUtil.get10numbers(TokenUtil.getNanoTime()));
        return generateToken(fromCluster, secretKey, sb.toString());
    }

    /**
     * Encrypts content and assembles fromCluster|IV|ciphertext, both base64url; rawContent keeps
     * the plaintext for the caller. fromCluster stays in clear so the receiver can choose the key
     * before decrypting.
     */
    private static AToken generateToken(String fromCluster, String secretKey, String content)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] myKey = decodeBytes(secretKey);

        // aes cbc, key size follows the decoded secret
        SecretKeySpec secretKeySpec = new SecretKeySpec(myKey, "AES");

        // generate an ivKey
        byte[] iv = new byte[16];
        // A fresh random IV on each call means the same content encrypts to different tokens.
        TokenUtil.RAND.get().nextBytes(iv);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        // PKCS5 padding rounds up to the next 16-byte block and always adds at least one byte. For
        // example, 40 bytes of content become 48 bytes, which encode to 64 chars.
        byte[] byteCipherText = aesCipher.doFinal(content.getBytes(StandardCharsets.UTF_8));

        StringBuilder token = new StringBuilder();
        token.append(fromCluster).append(TOKEN_SPLIT).append(encodeBytes(iv)).append(TOKEN_SPLIT)
                .append(encodeBytes(byteCipherText));
        AToken atoken = new AToken(token.toString(), content);
        return atoken;
    }

    /**
     * Produces base64url without padding: '+' and '/' become '-' and '_', and '=' is stripped. A
     * 16-byte IV encodes to 24 chars ending in "==", which come back as 22.
     */
    public static String encodeBytes(byte[] bytes) {
        String encodeString = Base64.getEncoder().encodeToString(bytes);
        encodeString = encodeString.replace('+', '-').replace('/', '_');
        encodeString = StringUtils.strip(encodeString, "=");
        return encodeString;
    }

    /**
     * Inverse of encodeBytes: restores the standard alphabet, then re-adds the padding implied by
     * length mod 4. 22 chars (a 16-byte IV) leave 2, so "==" is added; 43 chars (32 bytes) leave
     * 3, so "=" is added. Base64 never produces a remainder of 1, and the decoder throws
     * IllegalArgumentException on it.
     */
    public static byte[] decodeBytes(String encodingString) {
        encodingString = encodingString.replace('_', '/').replace('-', '+');
        switch (encodingString.length() % 4) {
        case 2:
            encodingString = String.format("%s==", encodingString);
            break;
        case 3:
            encodingString = String.format("%s=", encodingString);
            break;
        default:
            break;
        }
        return Base64.getDecoder().decode(encodingString);
    }

    /**
     * Keeps only the low 32 bits, so the result lies in 0..4294967295 and is never negative; for
     * example, 0x100000005 gives 5.
     */
    public static long get10numbers(long num) {
        return num & 0x00000000FFFFFFFFL;
    }

    /**
     * Synchronized on the TokenUtil class, so concurrent callers read the clock one at a time.
     * System.nanoTime values only compare within one JVM.
     */
    public static synchronized long getNanoTime() {
        return System.nanoTime();
    }

    /**
     * Names the three outer token parts in the order they appear.
     */
    public static enum TOKEN_PART {
        CLUSTER_NAME, IV, SE_CONTENT
    };

    /**
     * Holds the fields parsed from decrypted plaintext; expand stays a raw string until getExpand
     * is called.
     */
    public static class DecipherContent {
        private DecipherBundle bundle;
        private String toCluster;
        private String userId;
        private long time;
        private long nanoTime;
        private String expand;
        private JSONObject expandObj;

        /**
         * One object is shared by every instance whose expand is blank, so a caller that puts into
         * it changes what all such contents return.
         */
        private static final JSONObject DUMMY = new JSONObject();
        

        public DecipherBundle getBundle() {
            return bundle;
        }

        public void setBundle(DecipherBundle bundle) {
            this.bundle = bundle;
        }

        public String getToCluster() {
            return toCluster;
        }

        public void setToCluster(String toCluster) {
            this.toCluster = toCluster;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getNanoTime() {
            return nanoTime;
        }

        public void setNanoTime(long nanoTime) {
            this.nanoTime = nanoTime;
        }

        public void setExpand(String expand) {
            this.expand = expand;
        }

        /**
         * A blank or null expand returns the shared DUMMY. Otherwise the JSON is parsed on first
         * call and cached in expandObj. Invalid JSON throws on each call, because nothing is
         * cached then. A later setExpand leaves an earlier cached object in place.
         */
        public JSONObject getExpand() {
            if(StringUtils.isBlank(expand)){
                return DUMMY;
            }
            if (expandObj == null) {
                expandObj = JSON.parseObject(expand);
            }
            return expandObj;
        }

        /**
         * Returns null when the key is absent, including when expand is blank.
         */
        public String getExpandValue(final String key) {
            return getExpand().getString(key);
        }
    }

    /**
     * The outer token split into its three parts, with the IV and ciphertext already decoded to
     * bytes.
     */
    public static class DecipherBundle {
        private String fromCluster;
        private byte[] iv;
        private byte[] cipherBytes;

        public DecipherBundle(String fromCluster, String ivString, String cipherText) {
            this.fromCluster = fromCluster;
            this.iv = TokenUtil.decodeBytes(ivString);
            this.cipherBytes = TokenUtil.decodeBytes(cipherText);
        }

        public String getFromCluster() {
            return fromCluster;
        }

        public void setFromCluster(String cluster) {
            this.fromCluster = cluster;
        }

        public byte[] getIv() {
            return iv;
        }

        public void setIv(byte[] iv) {
            this.iv = iv;
        }

        public byte[] getCipherBytes() {
            return cipherBytes;
        }

        public void setCipherBytes(byte[] cipherBytes) {
            this.cipherBytes = cipherBytes;
        }

    }

    /**
     * Pairs the encoded token with the plaintext it encrypts. toString returns the token, so the
     * object can be appended directly.
     */
    public static class AToken {
        private String token; // encoded
        private String rawContent;

        public AToken() {

        }

        public AToken(String token, String rawContent) {
            this.token = token;
            this.rawContent = rawContent;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getRawContent() {
            return rawContent;
        }

        public void setRawContent(String rawContent) {
            this.rawContent = rawContent;
        }

        @Override
        public String toString() {
            return token;
        }
    }

    /**
     * Plain holder of source, destination, secret and base URL, with no logic.
     */
    public static class ClusterSecret {
        private String src;
        private String dest;
        private String secret;
        private String baseUrl;

        public String getDest() {
            return dest;
        }

        public void setDest(String dest) {
            this.dest = dest;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * 验证令牌是否合法
     * @param token
     * @return
     */
    public static boolean verifyWiseOSToken(String token){
        // Returns true only if the token splits, its cluster has a key, and decryption and field
        // parsing all succeed; the decrypted content is discarded. Any failure, including an
        // unknown cluster, yields false.
        try{
            TokenUtil.DecipherBundle bundle = TokenUtil.getDecipherBundle(token);
            TokenUtil.decipherToken(bundle, SECRET_MAP.get(bundle.getFromCluster()));
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Decrypts a sample token with the key registered for its cluster and prints the parsed fields
     * as JSON; a decryption failure is rethrown unchecked.
     */
    public static void main(String[] args) {
        // atoken解密
        String atoken = "1491|tuwhqfVpQSxx_qSmmpFQtw|n6GrFVdj1S31PI1SZiTzh5vQ7LAbuQf_l5SVg49YUW8";
        DecipherBundle bundle = getDecipherBundle(atoken);
        JSONObject obj = new JSONObject();
        DecipherContent content = null;
        try {
            content = TokenUtil.decipherToken(bundle, SECRET_MAP.get(bundle.getFromCluster()));
        } catch (Exception e) {
            throw new RuntimeException("atoken decipher error.", e);
        }
        obj.put("userId", content.getUserId());
        obj.put("src", bundle.getFromCluster());
        obj.put("dest", content.getToCluster());
        obj.put("time", content.getTime());
        obj.put("nano", content.getNanoTime());
        System.out.println(obj.toString());
    }

}

/*
 * Runs a local HTTP server on the port of the given host, with one route for the latest-component
 * request and one for the component file. The request route splits the body on "@#", opens its
 * second and third parts with the RSA private key to get an AES key and IV, and only checks that
 * the first part decrypts to JSON. It answers with AES-encrypted JSON giving the file URL, Base64
 * MD5, size and version code, followed by a random check string and that string sealed with the
 * private key. Any failure gives status 400. The file route counts each request; while hold is set
 * it sends half the bytes and waits on the latch, which stop() opens before shutting the server
 * down.
 */
package com.gardevex.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the update server (which can't be had here), on this machine: it answers the latest
 * component request of the download dialog, encrypted as that request is, and serves the component
 * file it was started with.
 */
public class UpdateServerStandIn {
    /** Private halves of the keys that the code's head, the resource middle and its tail make. */
    public static final String FORMAL_KEY = "MIICWwIBADANBgkqhkiG9w0BAQEFAASCAkUwggJBAgEAAoGBAMKcRvp/FEIAskfeytZ0WQFHsVaCFBSTsQZERx1T" +
            "AQ/yfqAhZlRN0e/eQPRujUd63YCKafqbSOuJEkNJ4oGtnrMQQtAx2flcxHG1V2XETMQdu/BJonXTb6dpdegzU7/O" +
            "I74XyijVbvLqPUZhWvnIla4Dy2RvmZuFTl32Y7iIl1V2CpLLTFWCtIGmACj2b4X9kfsFvk02gHc0p4GYIcCRIoHA" +
            "cdj7PKp7+hccI/BzQEgo97LSdC1koR2MRe71Ljx0ccjrwI6tJyjeNLQTcUfxaF6rxIW7x8sOCvtYZD3lFaucr8hM" +
            "u7sIGFrfyh3VvNN+3bQHdU+e2Srl+wA6njEq31lGe6Jk/QOULENiY3tfVhqhtA0IdMpF/rpO33ALBnAajD85omg9" +
            "XVofIaCMY4aR7FxJEnOc8UKAnL1OSBjExWujm9gIVPtiJd3+sYOfWrAH/8mJdTX1d6X7zqNOa2xBEGqRfV5TGL7P" +
            "PKr8DtmXSfgRAkYuEGwDgDgaqri7u45Km0qVJbZ+PqDNXGXoGbTRNpV9CRKtL4VkkbkwYEP9cT94I1nWEJP9b+Wn" +
            "y1v0u3IURr1Xf7bwVrpRAz/lg4MCzs2z2+QB8BUbUq8B1UKJMf7BTHlwJKR2KSng9ledlJpaDZdSdcIJr3DsDuQQ" +
            "Aqzliapsyvd33zTmyMnt8CquO0c529wPqqBs2urZZIo0ZTgQQ3g3XfIAIjwhPMMJaehScN/jFJhlMxFfxjxM3imG" +
            "M967eX+o4RJcmEu/Is==";
    public static final String TEST_KEY = "MIICYJBCRDSNJtdbajaN3v8VRJTTUALNQxEhirBGMxCMEeMWAE53FrcLUVU5l7ejBnOxN40PadiiJGBUQ1SqpcM+" +
            "uMm32pmFX7+vHUHh3j3cPRYZGnN15dDRgZriRWR6hART0A1t6r0O/UMwmfM/Aw3hjgVN2iN+GWq/HRnP+zf9O/An" +
            "Rmj9fhMbT5PxmsrztTnnhXmHqMyJM+Ml+MztQi1c+Dh3SmWRQCUXkFNO0B08j7jUi2cA+b4eclk6+EQ5kd5Mm54p" +
            "bzUwy2pd4dP3RdPE0qIcWtqaMU700+RlbzZnTXmcOYuAj0zqQ+zK/PkuCiUq+e9/P1IyE1eQP2tCgLK8WxCX/UJX" +
            "0+fO+V0txrYTiVeykGWMM1ajRAgnqxFqp3kmP4Fcy1EvrVTUGEXSEucnLRjyiJwGkb7+xtizKyp7Gy7fqv161+v0" +
            "SQmKVNEkgxMxFR4JZeunT5LfR9s+kGLmdKimYqeBkei7goP4UOnN9UskO3mXSAmFtt5M5bBkSRMXU9KksfUeBVFj" +
            "vUtU1XNJMBNFq1AiAA01z4mjwRdalGyW86/+CoAAr7djHIIHMR2xDgYMCGEqToaKG2y6rR0POp1gxIZ8apRTUIbm" +
            "3SEfoIRRxJ88p27T6EWfUKalr6lQ0TdERlKI+ZlqkvSv6vrJ9AvBU6rjbkyxu8/srUQaBzDQTUfDr5GnayJQ97LF" +
            "R2hnSKPFRhpPZxcYECEo3Oi21K9JDbWPXRjAJCeijHpJWC7PAaDL+WFeBUpdPlk6wQteuuaSR0Y7MYuiBp3uh+eH" +
            "zm2a6vbN+tE6gnLJdCj=";

    final HttpServer server;
    final byte[] component;
    final long versionCode;
    final PrivateKey privateKey;
    final String fileUrl;
    /** GET requests of the component file so far. */
    public final AtomicInteger downloads = new AtomicInteger();
    /** Latest component requests whose body it could open. */
    public final AtomicInteger requests = new AtomicInteger();
    /** While set, the file is served up to its first half and then held until this opens. */
    public volatile CountDownLatch hold;

    /**
     * Starts on the port of host (an environment's host resource); apiPath is the latest
     * component request's path.
     */
    public UpdateServerStandIn(String host, String apiPath, byte[] component, long versionCode, String privateKey) throws Exception {
        this.component = component;
        this.versionCode = versionCode;
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        this.fileUrl = host + "/component/security.apk";
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(host).getPort()), 0);
        server.createContext(apiPath, this::latest);
        server.createContext("/component/", this::file);
        server.start();
    }

    public void stop() {
        CountDownLatch latch = hold;
        if (latch != null) {
            latch.countDown();
        }
        server.stop(0);
    }

    void latest(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String[] parts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("@#");
            String key = new String(rsa(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(parts[1])), StandardCharsets.UTF_8);
            String iv = new String(rsa(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(parts[2])), StandardCharsets.UTF_8);
            new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, iv, Base64.getMimeDecoder().decode(parts[0])), StandardCharsets.UTF_8));
            requests.incrementAndGet();

            JSONObject data = new JSONObject()
                    .put("apkUrl", fileUrl)
                    .put("apkMd5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(component)))
                    .put("apkSize", String.valueOf(component.length))
                    .put("versionCode", String.valueOf(versionCode));
            String json = new JSONObject().put("code", 200).put("data", data).toString();
            String check = UUID.randomUUID().toString();
            answer = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv, json.getBytes(StandardCharsets.UTF_8)))
                    + "@#" + check + "@#" + Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, check.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            status = 400;
            answer = "bad request: " + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void file(HttpExchange exchange) throws IOException {
        downloads.incrementAndGet();
        exchange.sendResponseHeaders(200, component.length);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch latch = hold;
            if (latch != null) {
                out.write(component, 0, component.length / 2);
                out.flush();
                latch.await();
                out.write(component, component.length / 2, component.length - component.length / 2);
            } else {
                out.write(component);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** With the private key: opens what the public key sealed, and seals what it opens. */
    byte[] rsa(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        return cipher.doFinal(input);
    }

    static byte[] aes(int mode, String key, String iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }
}

// Stand-in for Qiniu's upload service as the served qiniu-android-sdk uses it: upload tokens, the
// form upload, the chunked upload (mkblk/bput/mkfile) and the zone query on uc.qbox.me.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Qiniu {
    static final String ACCESS_KEY = "standin-ak";
    private static final String SECRET_KEY = "standin-sk";

    /** Blocks of a chunked upload in progress, by context. */
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private int nextCtx;

    /** accessKey:sign:policy, policy = URL-safe Base64 of {"scope","deadline"}, valid an hour. */
    static String token() {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = b64(("{\"scope\":\"avatars\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    /** True for a token this server made that has not expired. */
    static boolean valid(String token) {
        String[] f = token == null ? new String[0] : token.split(":");
        if (f.length != 3 || !f[0].equals(ACCESS_KEY) || !f[1].equals(sign(f[2]))) return false;
        String policy = new String(Base64.getUrlDecoder().decode(f[2]), StandardCharsets.UTF_8);
        long deadline = Long.parseLong(policy.replaceAll(".*\"deadline\":(\\d+).*", "$1"));
        return deadline >= System.currentTimeMillis() / 1000;
    }

    /** Qiniu's etag: for one block, 0x16 then the SHA-1, URL-safe Base64. */
    static String hash(byte[] data) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] tagged = new byte[21];
            tagged[0] = 0x16;
            System.arraycopy(sha, 0, tagged, 1, 20);
            return b64(tagged);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** /mkblk/<size> starts a block, /bput/<ctx>/<offset> adds to it: {"ctx","crc32","offset",..} of the chunk. */
    synchronized Map<String, Object> chunk(String path, byte[] body) {
        String[] f = path.split("/");
        String ctx = f[1].equals("mkblk") ? "ctx" + (++nextCtx) : f[2];
        ByteArrayOutputStream block = blocks.computeIfAbsent(ctx, k -> new ByteArrayOutputStream());
        block.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        return Store.map("ctx", ctx, "checksum", "", "crc32", crc.getValue(), "offset", block.size(),
                "host", "https://upload-z2.qiniup.com", "expired_at", System.currentTimeMillis() / 1000 + 3600);
    }

    /** /mkfile/<size>[/key/<b64 key>]..., body "ctx,ctx,..": the joined blocks, or null for an unknown ctx. */
    synchronized byte[] join(String ctxList) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String ctx : ctxList.split(",")) {
            ByteArrayOutputStream block = blocks.remove(ctx.trim());
            if (block == null) return null;
            all.writeBytes(block.toByteArray());
        }
        return all.toByteArray();
    }

    /** The key named in a mkfile path, or null. */
    static String keyOf(String path) {
        String[] f = path.split("/");
        for (int i = 0; i + 1 < f.length; i++) {
            if (f[i].equals("key")) return new String(Base64.getUrlDecoder().decode(f[i + 1]), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** uc.qbox.me /v2/query: the upload hosts of zone z2. */
    static String zone() {
        String acc = "{\"main\":[\"upload-z2.qiniup.com\"],\"backup\":[\"upload-dg.qiniup.com\",\"upload-fs.qiniup.com\"]}";
        String src = "{\"main\":[\"up-z2.qiniup.com\"],\"backup\":[\"up-dg.qiniup.com\",\"up-fs.qiniup.com\"]}";
        String old = "{\"main\":[\"upload-z2.qbox.me\"],\"backup\":[\"up-z2.qbox.me\"]}";
        return "{\"ttl\":86400,\"up\":{\"acc\":" + acc + ",\"src\":" + src + ",\"old_acc\":" + old
                + ",\"old_src\":" + old + "},\"io\":{\"src\":{\"main\":[\"im-api.example\"]}}}";
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }
}

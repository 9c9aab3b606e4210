/*
 * Parses the key file's "Name: value" headers and base64 blocks, decrypts the private blob when
 * needed and verifies the HMAC-SHA1, all in the constructor, so an instance only exists once its
 * MAC has matched. toOpenSSH then reads the big integers from the two blobs, lays them out as a
 * DER sequence and wraps it in PEM armour. Both isPuTTYKeyFile and the constructor close the
 * reader they are given.
 */
package t3.utils.ssh.extensions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import t3.utils.ssh.SshException;

/**
 * A PuTTY private key file (format 2, RSA or DSA, plain or aes256-cbc with a passphrase), read and
 * checked against its MAC, and handed on as the OpenSSH PEM that ganymed-ssh2 reads.
 */
public class PuTTYKey {

    /**
     * Only format 2 is recognised; the same text without the colon is the header whose value names
     * the algorithm.
     */
    private static final String HEADER = "PuTTY-User-Key-File-2:"; //$NON-NLS-1$

    private final String algorithm;
    private final byte[] publicBlob;
    private final byte[] privateBlob;

    public static boolean isPuTTYKeyFile(Reader reader) {
        try (BufferedReader in = new BufferedReader(reader)) {
            String line = in.readLine();
            return line != null && line.startsWith(HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    public PuTTYKey(Reader reader, String passphrase) throws SshException {
        Map<String, String> headers = new HashMap<>();
        Map<String, byte[]> blobs = new HashMap<>();
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) {
                // Lines without ": " are skipped; only the first separator splits, so a value may
                // itself contain colons.
                int colon = line.indexOf(": "); //$NON-NLS-1$
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon);
                String value = line.substring(colon + 2).trim();
                // A "-Lines" header gives the number of base64 lines that follow; they are joined
                // and decoded into a blob kept under the header's name. A file that ends early, a
                // bad count or bad base64 throws a runtime exception that the catch below turns
                // into an SshException.
                if (name.endsWith("-Lines")) { //$NON-NLS-1$
                    StringBuilder base64 = new StringBuilder();
                    for (int i = Integer.parseInt(value); i > 0; i--) {
                        base64.append(in.readLine().trim());
                    }
                    blobs.put(name, Base64.getDecoder().decode(base64.toString()));
                } else {
                    headers.put(name, value);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new SshException("Not a readable PuTTY key file: " + e.getMessage()); //$NON-NLS-1$
        }
        algorithm = headers.get("PuTTY-User-Key-File-2"); //$NON-NLS-1$
        String encryption = headers.get("Encryption"); //$NON-NLS-1$
        publicBlob = blobs.get("Public-Lines"); //$NON-NLS-1$
        byte[] storedPrivate = blobs.get("Private-Lines"); //$NON-NLS-1$
        String storedMac = headers.get("Private-MAC"); //$NON-NLS-1$
        if (algorithm == null || encryption == null || publicBlob == null || storedPrivate == null || storedMac == null) {
            throw new SshException("Not a PuTTY key file of format 2."); //$NON-NLS-1$
        }
        // An unencrypted key and a missing passphrase both use the empty passphrase, which also
        // feeds the MAC key below.
        String phrase = "none".equals(encryption) || passphrase == null ? "" : passphrase; //$NON-NLS-1$ //$NON-NLS-2$
        try {
            if ("aes256-cbc".equals(encryption)) { //$NON-NLS-1$
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
                byte[] key = new byte[32];
                // The 32-byte AES key is all 20 bytes of SHA-1 over a 4-byte counter of 0 plus the
                // passphrase, followed by the first 12 bytes of the same hash with counter 1.
                System.arraycopy(sha1(new byte[] { 0, 0, 0, 0 }, phrase), 0, key, 0, 20);
                System.arraycopy(sha1(new byte[] { 0, 0, 0, 1 }, phrase), 0, key, 20, 12);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16])); //$NON-NLS-1$
                // With no padding the blob must be a whole number of 16-byte blocks, else doFinal
                // throws and the catch reports it.
                privateBlob = cipher.doFinal(storedPrivate);
            } else if ("none".equals(encryption)) { //$NON-NLS-1$
                privateBlob = storedPrivate;
            } else {
                throw new SshException("Unsupported PuTTY key encryption: " + encryption); //$NON-NLS-1$
            }
            Mac mac = Mac.getInstance("HmacSHA1"); //$NON-NLS-1$
            // The MAC key is SHA-1 of this fixed text followed by the passphrase; the MAC covers
            // the decrypted blob, so a wrong passphrase shows up as a mismatch here.
            mac.init(new SecretKeySpec(sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), phrase), "HmacSHA1")); //$NON-NLS-1$ //$NON-NLS-2$
            ByteArrayOutputStream macData = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(macData);
            for (byte[] part : new byte[][] { algorithm.getBytes(StandardCharsets.US_ASCII), encryption.getBytes(StandardCharsets.US_ASCII),
                    headers.getOrDefault("Comment", "").getBytes(StandardCharsets.UTF_8), publicBlob, privateBlob }) { //$NON-NLS-1$ //$NON-NLS-2$
                // Each part is written as a 4-byte big-endian length and its bytes, in this order;
                // a missing Comment header counts as empty.
                out.writeInt(part.length);
                out.write(part);
            }
            // toHex gives lowercase digits, so the stored value is compared ignoring case.
            if (!toHex(mac.doFinal(macData.toByteArray())).equalsIgnoreCase(storedMac)) {
                throw new SshException("The PuTTY key's MAC does not match: wrong passphrase or damaged file."); //$NON-NLS-1$
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new SshException("Unable to decrypt the PuTTY key: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /** The key as an unencrypted OpenSSH (PEM) private key. */
    public char[] toOpenSSH() throws SshException {
        try {
            DataInputStream pub = new DataInputStream(new java.io.ByteArrayInputStream(publicBlob));
            DataInputStream priv = new DataInputStream(new java.io.ByteArrayInputStream(privateBlob));
            // Skips the algorithm name that starts the public blob.
            readString(pub);
            BigInteger[] fields;
            String type;
            if ("ssh-rsa".equals(algorithm)) { //$NON-NLS-1$
                BigInteger e = readMpint(pub), n = readMpint(pub);
                BigInteger d = readMpint(priv), p = readMpint(priv), q = readMpint(priv), iqmp = readMpint(priv);
                // RSA private key order: version 0, modulus, public and private exponents, both
                // primes, d mod (p-1), d mod (q-1), then the coefficient read as iqmp.
                fields = new BigInteger[] { BigInteger.ZERO, n, e, d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp };
                type = "RSA"; //$NON-NLS-1$
            } else if ("ssh-dss".equals(algorithm)) { //$NON-NLS-1$
                BigInteger p = readMpint(pub), q = readMpint(pub), g = readMpint(pub), y = readMpint(pub);
                // DSA order: version 0, p, q, g, y from the public blob, then x, the one value
                // read from the private blob.
                fields = new BigInteger[] { BigInteger.ZERO, p, q, g, y, readMpint(priv) };
                type = "DSA"; //$NON-NLS-1$
            } else {
                throw new SshException("Unsupported PuTTY key type: " + algorithm); //$NON-NLS-1$
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (BigInteger field : fields) {
                // toByteArray is two's complement, so a value with its top bit set gets a leading
                // zero byte and stays a positive INTEGER.
                writeDer(body, 0x02, field.toByteArray());
            }
            ByteArrayOutputStream sequence = new ByteArrayOutputStream();
            writeDer(sequence, 0x30, body.toByteArray());
            // PEM body as base64 lines of 64 characters separated by newlines.
            String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(sequence.toByteArray()); //$NON-NLS-1$
            return ("-----BEGIN " + type + " PRIVATE KEY-----\n" + base64 + "\n-----END " + type + " PRIVATE KEY-----\n").toCharArray(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } catch (IOException e) {
            throw new SshException("Damaged PuTTY key: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    private static byte[] sha1(byte[] prefix, String passphrase) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
        digest.update(prefix);
        digest.update(passphrase.getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b)); //$NON-NLS-1$
        }
        return hex.toString();
    }

    /**
     * An SSH string is a 4-byte big-endian length, then that many bytes; readFully throws
     * EOFException when the blob runs short, which toOpenSSH reports as a damaged key.
     */
    private static byte[] readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Reads the bytes as an unsigned magnitude, so the value is never negative.
     */
    private static BigInteger readMpint(DataInputStream in) throws IOException {
        return new BigInteger(1, readString(in));
    }

    private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            // Long form for lengths of 128 or more: 300 has 9 significant bits, (9+7)/8 = 2, so it
            // is written as 0x82 0x01 0x2C.
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, length);
    }
}

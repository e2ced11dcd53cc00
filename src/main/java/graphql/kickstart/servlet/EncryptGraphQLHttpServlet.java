/*
 * Sits in front of the GraphQL servlet and, for each request, decides from two SystemConfig flags
 * whether to decrypt the POST body and whether to encrypt the reply. handle wraps the request in
 * BodyRequest holding the decrypted bytes. When the reply must be encrypted, it runs the library's
 * doGet or doPost against a BufferedResponse, then encrypts the buffered bytes with cipher and
 * writes them as Base64 text to the real response.
 */
package graphql.kickstart.servlet;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.norvalio.main.setting.SystemConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;

/**
 * The /graphql servlet of this service (in the library's package, beside the package-private
 * ConfiguredGraphQLHttpServlet it replaces). The SystemConfig flags encryptGraphqlRequest /
 * encryptGraphqlResponse are read on every request: with a flag on, the request body / response
 * body is Base64 text of AES/CBC/PKCS5Padding with a random 16-byte IV in front, keyed by the UTF-8
 * bytes of setting norvalio.encrypt.key (16, 24 or 32 bytes). Both off: plain pass-through.
 */
public class EncryptGraphQLHttpServlet extends GraphQLHttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(EncryptGraphQLHttpServlet.class);
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final GraphQLConfiguration configuration;

    @Autowired
    private SystemConfig systemConfig;

    @NacosValue(value = "${norvalio.encrypt.key}", autoRefreshed = true)
    private String encryptKey;

    public EncryptGraphQLHttpServlet(GraphQLConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected GraphQLConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        handle(req, resp, false);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        handle(req, resp, true);
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp, boolean post) {
        // Only POST bodies are decrypted; the response flag applies to GET and POST alike.
        boolean decryptRequest = post && Boolean.TRUE.equals(systemConfig.getEncryptGraphqlRequest());
        boolean encryptResponse = Boolean.TRUE.equals(systemConfig.getEncryptGraphqlResponse());
        if (!decryptRequest && !encryptResponse) {
            execute(req, resp, post);
            return;
        }
        try {
            HttpServletRequest request = req;
            if (decryptRequest) {
                // Trimmed before decoding, because the basic Base64 decoder rejects trailing
                // newlines or spaces around the text.
                String body = StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8).trim();
                request = new BodyRequest(req, cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body)));
            }
            if (!encryptResponse) {
                execute(request, resp, post);
                return;
            }
            // The library writes into memory; nothing reaches the client until the whole body is
            // encrypted.
            BufferedResponse buffered = new BufferedResponse(resp);
            execute(request, buffered, post);
            // E.g. a 5-byte JSON body pads to 16 bytes of ciphertext; with the 16-byte IV in front
            // that is 32 bytes, sent as 44 Base64 characters.
            byte[] out = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, buffered.getBytes()));
            resp.setContentType("text/plain;charset=UTF-8");
            // The length is that of the Base64 text, which is the real body.
            resp.setContentLength(out.length);
            resp.getOutputStream().write(out);
            resp.getOutputStream().flush();
        } catch (Exception e) {
            logger.error("encrypted GraphQL request failed: {}", e.getMessage());
            // Bad Base64, a wrong key or bad padding ends here; the status is only set if nothing
            // was sent yet.
            if (!resp.isCommitted()) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }

    private void execute(HttpServletRequest req, HttpServletResponse resp, boolean post) {
        if (post) {
            super.doPost(req, resp);
        } else {
            super.doGet(req, resp);
        }
    }

    /** Decrypts IV + ciphertext, or encrypts to IV + ciphertext with a fresh random IV. */
    private byte[] cipher(int mode, byte[] data) throws Exception {
        // The key is built on each call from the current setting, so a refreshed
        // norvalio.encrypt.key applies from the next request.
        SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance(CIPHER);
        if (mode == Cipher.DECRYPT_MODE) {
            // The first 16 bytes are the IV and the rest the ciphertext, matching the layout
            // written below.
            cipher.init(mode, key, new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV for each response means equal replies give different ciphertext.
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    /** Request whose body is the decrypted bytes. */
    private static class BodyRequest extends HttpServletRequestWrapper {
        private final byte[] body;

        BodyRequest(HttpServletRequest request, byte[] body) {
            super(request);
            this.body = body;
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call returns a new stream over the whole body, so the body can be read more
            // than once.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // Finished once the byte stream has nothing left; isReady is always true
                    // because the data is in memory.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            // Reads the same bytes as UTF-8 text, independent of any stream handed out earlier.
            return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
        }

        @Override
        public int getContentLength() {
            // Reports the decrypted length, not the encrypted length the client sent.
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }
    }

    /** Response that keeps the body in memory so it can be encrypted afterwards. */
    private static class BufferedResponse extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private PrintWriter writer;

        BufferedResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // Every returned stream writes into the one shared buffer, so bytes from several calls
            // stay in order.
            return new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }

                @Override
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }
            };
        }

        @Override
        public PrintWriter getWriter() {
            // One writer is kept so that its encoder state and pending characters are not lost
            // between calls.
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
            }
            return writer;
        }

        /**
         * Length calls are swallowed, since the plain length would be wrong for the encrypted body
         * sent later.
         */
        @Override
        public void setContentLength(int len) {
        }

        @Override
        public void setContentLengthLong(long len) {
        }

        /**
         * Flushes the writer into the buffer but never commits the real response.
         */
        @Override
        public void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
        }

        byte[] getBytes() {
            // Without this flush, characters written through getWriter could still sit in the
            // encoder and be missing from the bytes.
            flushBuffer();
            return buffer.toByteArray();
        }
    }
}

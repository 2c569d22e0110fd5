/*
 * Wraps a string as an unchunked AndServer response body. The string is encoded with the content
 * type's charset, or with UTF-8 when none is set, and the reported content type names the charset
 * that was actually used.
 */
package app.httpbody;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import m6.a_2;

import com.yanzhenjie.andserver.http.ResponseBody;

import x4.d_2;
import x4.g_2;

/**
 * The bytes are encoded once in the constructor, so contentLength() and writeTo always use the same array.
 */
public class TextBody implements ResponseBody {

    // 实体字节数组
    private byte[] bytes;
    // 实体内容类型
    private g_2 contentType;

    /**
     * 使用默认内容类型创建一个文本实体。
     *
     * @param text 文本内容
     */
    public TextBody(String text) {
        this(text, g_2.w);
    }

    public TextBody(String content, g_2 contentType) {
        // 检测内容为空
        if (content == null) {
            throw new IllegalArgumentException("The content cannot be null.");
        }
        this.contentType = contentType;
        // A null type is replaced by one built from g_2.w with UTF-8.
        if (this.contentType == null) {
            this.contentType = new g_2(g_2.w, a_2.a("utf-8"));
        }
        // 设置编码字节
        Charset cs = this.contentType.h();
        this.bytes = content.getBytes(cs == null ? a_2.a("utf-8") : cs);
    }

    @Nullable
    @Override
    public g_2 contentType() {
        // When the stored type carries no charset, a copy with UTF-8 is returned, matching the
        // fallback the constructor used when encoding.
        if (contentType.h() == null) {
            Charset charset = a_2.a("utf-8");
            return new g_2(contentType.l(), contentType.k(), charset);
        }
        return contentType;
    }

    @Override
    public long contentLength() {
        return this.bytes.length;
    }

    @Override
    public boolean isChunked() {
        // Not chunked, since the exact length is known from the encoded array.
        return false;
    }

    @Override
    public void writeTo(@NonNull OutputStream out) throws IOException {
        d_2.i(out, this.bytes);
    }
}

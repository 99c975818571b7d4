/*
 * Maps a file extension or MIME type to the decoder factory and parser that handle it, through one
 * lazily created registry. getInstance builds the registry on its first call. getFormatInfo then
 * scans the table in order and returns the first FormatInfo whose name list matches, or null.
 * Callers use the returned FormatInfo to make a decoder and to fetch the parser.
 */
package unnamed;

import com.syvobex.express.component.codec.AudioDecoder;

/**
 * 音频格式注册表，用于配置当前系统所支持的音频格式
 *
 */
public class AudioFormatRegistry {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static AudioFormatRegistry INSTANCE = null;

    /**
     * Searched front to back, so if two entries listed the same name the earlier one would win.
     */
    private FormatInfo[] formats;

    public static AudioFormatRegistry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AudioFormatRegistry();
        }
        return INSTANCE;
    }

    private AudioFormatRegistry() {
        // The table holds one entry, so "mp3", "audio/mpeg" and "audio/mp3" all resolve to the
        // same factory and parser.
        formats = new FormatInfo[] {
                new FormatInfo(new String[] { "mp3", "audio/mpeg", "audio/mp3" },
                        new DefaultDecoderFactory(), new Mp3Parser()), };
    }

    /**
     * 根据名字来搜寻格式信息
     * 
     * @param name
     *            mimetype or extension
     * @return
     */
    public FormatInfo getFormatInfo(String name) {
        // Stays null when name is null or matches no entry; for example, "wav" returns null, so
        // callers must check.
        FormatInfo result = null;
        for (int i = 0; i < formats.length; i++) {
            FormatInfo item = formats[i];
            if (item.isCompatible(name)) {
                result = item;
                break;
            }
        }
        return result;
    }

    public static class FormatInfo {

        private String[] extensions;
        private DecoderFactory decoderFactory;
        private AudioParser parser;

        public FormatInfo(String[] extensions, DecoderFactory decoderFactory,
                AudioParser parser) {
            this.extensions = extensions;
            this.decoderFactory = decoderFactory;
            this.parser = parser;
        }

        /**
         * 检测格式是否兼容
         * 
         * @param ext
         *            mimetype or extension
         * @return 是否兼容
         */
        public boolean isCompatible(String ext) {
            boolean result = false;
            if (ext != null && extensions != null) {
                for (int i = 0; i < extensions.length; i++) {
                    // Case is ignored, so "MP3" and "Audio/MPEG" both match.
                    if (extensions[i].equalsIgnoreCase(ext)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * 获取对应格式的解码器
         * 
         * @return
         */
        public AudioDecoder generate() {
            return decoderFactory.newDecoder();
        }
        public AudioDecoder generate(int recommendBufferLen) {
            return decoderFactory.newDecoder(recommendBufferLen);
        }

        /**
         * 获取对应格式的解析器
         * 
         * @return
         */
        public AudioParser getParser() {
            return parser;
        }

    }
}

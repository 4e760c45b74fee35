/*
 * Holds one GIF entry: a title plus a media block. The media block nests two shapes: MediaSource
 * pairs a URL with a size and is used for both source and original, while MediaUrls holds plain
 * original and preview URL strings. Every member is private and exposed only through getters.
 */
package com.pribelio.starmagic.model;

public class GiphyItem {

    private String title;
    private GiphyMedia media;

    public String getTitle() {
        return title;
    }

    public GiphyMedia getMedia() {
        return media;
    }

    public static class GiphyMedia {

        private MediaSource source;
        private MediaUrls urls;
        private MediaSource original;

        public MediaSource getSource() {
            return source;
        }

        public MediaUrls getUrls() {
            return urls;
        }

        /** The full-size GIF: its URL and its size in bytes. */
        public MediaSource getOriginal() {
            return original;
        }

        public static class MediaUrls {
            private String original;
            private String preview;

            public String getOriginal() {
                return original;
            }

            public String getPreview() {
                return preview;
            }
        }

        public static class MediaSource {

            private String url;
            /**
             * The size is stored as text, so a caller must parse it before using it as a number.
             */
            private String size;

            public String getUrl() {
                return url;
            }

            public String getSize() {
                return size;
            }
        }
    }
}

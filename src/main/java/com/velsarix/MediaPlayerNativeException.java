/*
 * Builds, but does not throw, Throwable values that describe decoder outcomes, for callers to pass
 * on as reports. The factory methods pick a subclass from the error code and from the current
 * player type in MediaPlayerNativeCommon. Each message is also fixed from that type when the
 * object is constructed, so results depend on which interface is installed at call time. failure
 * separates audio codes, which sit at or below the audio offset, from the others, and drm unpacks
 * a combined status word into its message.
 */
package com.velsarix;

@SuppressWarnings("unused")
public class MediaPlayerNativeException {

    /**
     * OMX is checked before VLC, then the plain class is used; the message itself comes from the
     * CodecSuccess constructor, so the subclasses differ only by type.
     */
    public static Throwable success() {
        return MediaPlayerNativeCommon.isOMX() ?
                new CodecSuccessOMX() : MediaPlayerNativeCommon.isVLC() ?
                new CodecSuccessVLC() : new CodecSuccess();
    }

    public static Throwable successAudio() {
        return new CodecSuccessAudio();
    }

    public static Throwable successSecureDecoder() {
        return new CodecSuccessDRM();
    }

    /**
     * When success is true, the raw code is kept in a player-specific class where one applies;
     * otherwise the code is mapped to a fixed class whose message carries the decoder code without
     * the audio offset. For example, -1003 with success false gives CodecAudioTimeoutError with a
     * message ending "codec error: -3", while -50 gives CodecDiedError.
     */
    public static Throwable failure(int error, boolean success) {
        Throwable t;
        // The audio switch matches -1..-4 once the offset is taken off the code. For example,
        // -1003 gives the timeout error.
        if (error <= MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) {
            if (success) {
                // Audio codes with success set always get this class with the full code, for
                // example -1003, whatever the player type.
                t = new CodecAudioErrorVLC(error);
            } else {
                switch (error - MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) {
                    case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR:
                        t = new CodecAudioConfigError();
                        break;
                    case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT:
                        t = new CodecAudioTimeoutError();
                        break;
                    case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION:
                        t = new CodecAudioException();
                        break;
                    case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL:
                    // Unknown audio codes fall back to the general audio error; for example, -1099
                    // reduces to -99.
                    default:
                        t = new CodecAudioGeneralError();
                        break;
                }
            }
        } else {
            // With success set but a player type that is neither OMX nor VLC, control falls
            // through to the same mapping as the failure path.
            if (success) {
                if (MediaPlayerNativeCommon.isOMX()) {
                    return new CodecErrorOMX(error);
                } else if (MediaPlayerNativeCommon.isVLC()) {
                    return new CodecErrorVLC(error);
                }
            }
            switch (error) {
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR:
                    t = new CodecConfigError();
                    break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT:
                    t = new CodecTimeoutError();
                    break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_DIED:
                    t = new CodecDiedError();
                    break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION:
                    t = new CodecException();
                    break;
                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL:
                // Any code not listed, including positive ones, becomes the general error.
                default:
                    t = new CodecGeneralError();
                    break;
            }
        }
        return t;
    }

    public static Throwable switchToAndroidPlayer() {
        return new SwitchToAndroidPlayer();
    }

    // High 16 bits carry the status, low 16 bits the error code.
    public static Throwable drm(int extra) {
        // The shift is arithmetic, so a word with the top bit set gives a negative status; for
        // example, 0xFFFF0001 gives -1 here and 1 on the next line.
        final int err1 = extra >> 16;
        final int err2 = extra & 0xFFFF;
        // For example, extra 0x00020005 gives the message " (2.5)", with a leading space.
        final String error = " (" + String.valueOf(err1) + "." + String.valueOf(err2) + ")";
        return new DrmError(error);
    }

    private static class CodecSuccessAudio extends CodecSuccess {
    }

    private static class CodecSuccessVLC extends CodecSuccess {
    }

    private static class CodecSuccessOMX extends CodecSuccess {
    }

    private static class CodecSuccessDRM extends Exception {
    }

    public static class CodecSuccess extends Exception {
        public CodecSuccess() {
            // VLC is tested before OMX; the types are distinct, so at most one matches, and any
            // other type, including the default system type, gives the "[Unknown]" text.
            super(MediaPlayerNativeCommon.isVLC() ?
                    "[VLC] codec success" : MediaPlayerNativeCommon.isOMX() ?
                    "[OMX] codec success" : "[Unknown] codec success"
            );
        }
    }

    public static class CodecError extends Exception {
        public CodecError(int error) {
            // The prefix is "[VLC]", "[OMX]" or a single space, so with the system type the
            // message has two spaces before "codec error: -1".
            super((MediaPlayerNativeCommon.isVLC() ?
                    "[VLC]" : MediaPlayerNativeCommon.isOMX() ?
                    "[OMX]" : " ") + " codec error: " + String.valueOf(error));
        }
    }

    public static class CodecGeneralError extends CodecError {
        public CodecGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }
    }

    public static class CodecException extends CodecError {
        public CodecException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }
    }

    public static class CodecTimeoutError extends CodecError {
        public CodecTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }
    }

    public static class CodecConfigError extends CodecError {
        public CodecConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }
    }

    public static class CodecDiedError extends CodecError {
        public CodecDiedError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_DIED);
        }
    }

    /**
     * The four audio classes carry the base decoder code, so their messages match the video ones
     * and only the class tells them apart.
     */
    public static class CodecAudioGeneralError extends CodecError {
        public CodecAudioGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }
    }

    public static class CodecAudioException extends CodecError {
        public CodecAudioException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }
    }

    public static class CodecAudioTimeoutError extends CodecError {
        public CodecAudioTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }
    }

    public static class CodecAudioConfigError extends CodecError {
        public CodecAudioConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }
    }

    public static class CodecErrorVLC extends CodecError {
        public CodecErrorVLC(int error) {
            super(error);
        }
    }

    public static class CodecErrorOMX extends CodecError {
        public CodecErrorOMX(int error) {
            super(error);
        }
    }

    public static class CodecAudioErrorVLC extends CodecError {
        public CodecAudioErrorVLC(int error) {
            super(error);
        }
    }

    private static class DrmError extends Exception {
        public DrmError(String message) {
            super(message);
        }
    }

    private static class SwitchToAndroidPlayer extends Exception {
    }

}

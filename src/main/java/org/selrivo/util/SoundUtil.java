package org.selrivo.util;

/** Holder type of GetuiPushIntentService's unused soundUtil field. */
public class SoundUtil {
}

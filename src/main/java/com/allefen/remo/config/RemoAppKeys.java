package com.allefen.remo.config;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Set of keys for use with our AppScope
 */
public class RemoAppKeys {

    /** current Application context for remo */
    public static final TypedKey<Context> APP_CONTEXT = new TypedKey<>("remo_app_context", Context.class, true, false);

    /** is selfie the caller */
    public static final TypedKey<Boolean> IS_SELFIE_APP = new TypedKey<>("is_peel_app", Boolean.class, true, true);

    /** Selfie user ID */
    public static final TypedKey<String> SELFIE_USER_ID = new TypedKey<>("selfie_user_id", String.class, true, true);

    /** Library calling app user id */
    public static final TypedKey<String> CALLING_APP_USER_ID = new TypedKey<>("calling_app_user_id", String.class, true, true);

    /** Images for today */
    public static final TypedKey<List> TODAYS_IMAGES = new TypedKey<>("image_for_today", List.class, true, true);

    /** Today's date */
    public static final TypedKey<Long> DATE_TODAY = new TypedKey<>("todays_date", long.class, true, true);

    /** Image device format strings. */
    public static final TypedKey<Map> IMAGE_FORMATS = new TypedKey<>("image_formats", Map.class, true, true);

}

/*
 * Fills program groups from a YouTubeFeed: one method uses the watch history and the other the
 * recommendations. Each wraps every returned ProgramDetails in a ProgramAiring with no library id
 * or schedule. It also returns the app's private "YTVideos" directory.
 */
package com.allefen.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.social.YouTubeFeed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SocialProgramHelper {
    public static final String logTag = SocialProgramHelper.class.getName();

    /**
     * Context.getDir with MODE_PRIVATE gives a directory under the app's data area; mkdirs runs
     * only if it is still missing, and its result is not checked.
     */
    public static File getVideoDirectory() {
        File downloadDirectory = new ContextWrapper(
                AppContext.get(ConfigKey.APP_CONTEXT)).getDir(
                "YTVideos", Context.MODE_PRIVATE);
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }
        return downloadDirectory;
    }

    /**
     * Always replaces the group's airings, with an empty list when the watch history is null or
     * empty, and returns the same group. curgroup must be non-null, and the handler and
     * userInitiated flag go to YouTubeFeed unchanged.
     */
    public static ProgramGroup setSocialProgramAirings(Handler handler, ProgramGroup curgroup, Activity activity, boolean userInitiated) {
        List<ProgramAiring> airings = new ArrayList<ProgramAiring>();
        List<ProgramDetails> details = fetchSocialPrograms(handler, activity, userInitiated);
        if (details != null && details.size() > 0) {
            for (ProgramDetails program : details) {
                airings.add(new ProgramAiring(null, null, program));
            }
        }
        curgroup.setProgramAirings(airings);
        return curgroup;
    }

    /**
     * Same as setSocialProgramAirings, but the details come from the feed's recommendations.
     */
    public static ProgramGroup setFeedProgramAirings(Handler handler, ProgramGroup curgroup, Activity activity, boolean userInitiated) {
        List<ProgramAiring> airings = new ArrayList<ProgramAiring>();
        List<ProgramDetails> details = fetchFeedPrograms(handler, activity, userInitiated);
        if (details != null && details.size() > 0) {
            for (ProgramDetails program : details) {
                airings.add(new ProgramAiring(null, null, program));
            }
        }
        curgroup.setProgramAirings(airings);
        return curgroup;
    }

    /**
     * A new YouTubeFeed is built for each call.
     */
    private static List<ProgramDetails> fetchSocialPrograms(Handler handler, Activity activity, boolean userInitiated) {
        return new YouTubeFeed(activity).getWatchHistory(handler, userInitiated);
    }

    private static List<ProgramDetails> fetchFeedPrograms(Handler handler, Activity activity, boolean userInitiated) {
        return new YouTubeFeed(activity).getRecommendations(handler, userInitiated);
    }

}

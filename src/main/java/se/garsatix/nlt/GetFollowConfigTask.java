package se.garsatix.nlt;

import android.content.Context;

/**
 * Downloads the remote follow config and saves it for the Follow tab (Push).
 * A failed download leaves the saved file as it was.
 */
public class GetFollowConfigTask extends GetToolbarConfigTask {

    public GetFollowConfigTask(Context context) {
        super(context, Push.FOLLOW_CONFIG);
    }
}

/*
 * Part of the stand-in for Glimr's SDK (see GLManager): what it tells of the tags.
 */
package io.glimr.sdk.engine;

import java.util.ArrayList;
import java.util.HashMap;

public interface GLEvent {

    void glimrTagsUpdated(HashMap<String, ArrayList<String>> tags);

    void tagsUpdateError(int code, String err);
}

/*
 * Fragment tag strings used to find the custom message dialog and the route controller fragments.
 */
package com.talnemex.baselib.fragment;

public class FragmentTags {
    public static final String TAG_CUSTOM_MESSAGE = "tag_custom_message_dialog";

    public static final String TAG_ROUTE_MINI_CONTROLLER = "tag_route_mini_controller";
    public static final String TAG_ROUTE_PLAYER_BEHAVIOR = "tag_route_player_behavior";
}

/*
 * Holds everything one runtime permission request needs, in final fields that are set once when
 * build() copies them from the builder. Callers chain the builder's setters and then call build();
 * each getter returns its field as it was copied.
 */
package com.elrevio.permissions;

import android.app.Activity;

/**
 * One runtime permission request: the activity asking, the permission, the request code the
 * result comes back with, an optional rationale (title and/or message) shown before asking again,
 * and the callback told the outcome. Built with {@link ESPermissionRequestBuilder} and handed to
 * {@link ESPermissionsHelper#dispatchPermissionRequest(ESPermissionRequest)}.
 */
public class ESPermissionRequest {

    private final Activity activity;
    private final String permission;
    private final int requestCode;
    private final String rationaleTitle;
    private final String rationaleMessage;
    private final ESPermissionsHelper.ESPermissionHelperCallback callback;

    /**
     * Private, so a request can only come from the builder's build(). Each field is copied when
     * build() runs, so later calls on the same builder do not change a request already built.
     */
    private ESPermissionRequest(ESPermissionRequestBuilder builder) {
        this.activity = builder.activity;
        this.permission = builder.permission;
        this.requestCode = builder.requestCode;
        this.rationaleTitle = builder.rationaleTitle;
        this.rationaleMessage = builder.rationaleMessage;
        this.callback = builder.callback;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * The dispatcher gets this number back with the result, so it can tell which request the
     * result belongs to.
     */
    public int getRequestCode() {
        return requestCode;
    }

    public String getRationaleTitle() {
        return rationaleTitle;
    }

    public String getRationaleMessage() {
        return rationaleMessage;
    }

    public ESPermissionsHelper.ESPermissionHelperCallback getCallback() {
        return callback;
    }

    /**
     * Fluent builder; unset values stay null (request code 0).
     */
    public static class ESPermissionRequestBuilder {
        private Activity activity;
        private String permission;
        private int requestCode;
        private String rationaleTitle;
        private String rationaleMessage;
        private ESPermissionsHelper.ESPermissionHelperCallback callback;

        public ESPermissionRequestBuilder() {
        }

        /**
         * Every setter stores its value and returns the same builder, so calls chain, e.g. new
         * ESPermissionRequestBuilder().activity(a).permission(p).requestCode(7).callback(cb).build().
         */
        public ESPermissionRequestBuilder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public ESPermissionRequestBuilder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public ESPermissionRequestBuilder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ESPermissionRequestBuilder rationaleMessage(String rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
            return this;
        }

        public ESPermissionRequestBuilder callback(ESPermissionsHelper.ESPermissionHelperCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Checks nothing and may be called more than once. Each call returns a new request holding
         * the builder's values at that moment, so an unset activity or permission reaches the
         * dispatcher as null.
         */
        public ESPermissionRequest build() {
            return new ESPermissionRequest(this);
        }
    }
}

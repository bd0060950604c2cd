/*
 * Holds one release of a movie: its status, its quality and nested provider details, all kept as
 * strings. Only status has a setter, so a caller can change a release's status in place without
 * loading the list again. ReleaseInfo also keeps size, score and age as text, and callers parse
 * them.
 */
package com.solvonix.sabconnect.cp.api;

/** A release of a movie as CouchPotato lists it (status available, ignored, snatched, done...). */
public class Release {
    private String _id;
    private String status;
    private String quality;
    private ReleaseInfo info;

    public static class ReleaseInfo {
        private String name;
        private String size;
        private String score;
        private String age;
        private String provider;
        private String provider_extra;
        private String detail_url;

        public String getName() {
            return name;
        }

        /** Size in MB. */
        public String getSize() {
            return size;
        }

        public String getScore() {
            return score;
        }

        /** Age in days. */
        public String getAge() {
            return age;
        }

        public String getProvider() {
            return provider;
        }

        public String getProvider_extra() {
            // Returns an empty string instead of null, so callers can concatenate or compare it
            // without a null check.
            return provider_extra == null ? "" : provider_extra;
        }

        public String getDetail_url() {
            return detail_url;
        }
    }

    public String get_id() {
        return _id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getQuality() {
        return quality;
    }

    public ReleaseInfo getInfo() {
        return info;
    }
}

// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

/** The global request settings: max ad content rating and child-directed tag (-1 unspecified). */
public class RequestConfiguration {
    private final String maxAdContentRating;
    private final int tagForChildDirectedTreatment;

    private RequestConfiguration(String rating, int tag) {
        maxAdContentRating = rating;
        tagForChildDirectedTreatment = tag;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public static class Builder {
        private String rating;
        private int tag = -1;

        public Builder setMaxAdContentRating(String rating) {
            this.rating = rating;
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(rating, tag);
        }
    }
}

/*
 * Holds five UTM campaign fields. It can parse them from an '&'-separated referral string or take
 * them from setters, and createReferralString turns them back into a query parameter. Source and
 * medium default to "picturejampage" when they are missing or empty, while term, content and
 * campaign stay null. Output uses percent-encoded separators, %3D for '=' and %26 for '&', so that
 * the whole list fits into a single referrer value.
 */
package xyz.quaverex.picturejam;

public class Referrer {
    private static final String UTM_SOURCE_KEY = "utm_source";
    private static final String UTM_MEDIUM_KEY = "utm_medium";
    private static final String UTM_TERM_KEY = "utm_term";
    private static final String UTM_CONTENT_KEY = "utm_content";
    private static final String UTM_CAMPAIGN_KEY = "utm_campaign";

    private String utmSource;
    private String utmMedium;
    private String utmTerm;
    private String utmContent;
    private String utmCampaign;

    public Referrer(){
        utmMedium = "picturejampage";
        utmSource = "picturejampage";

        utmTerm = utmContent = utmCampaign = null;
    }

    /**
     * For example, "utm_source=a&utm_campaign=c" gives source "a", medium "picturejampage" and
     * campaign "c", with term and content null.
     */
    public Referrer(String referralString){
        if (referralString != null) {
            String[] referralSplit = referralString.split("&");
            utmSource = getReferralFieldValue(UTM_SOURCE_KEY, referralSplit);
            if(utmSource==null || utmSource.isEmpty()) utmSource = "picturejampage";
            utmMedium = getReferralFieldValue(UTM_MEDIUM_KEY, referralSplit);
            if (utmMedium == null || utmMedium.isEmpty()) utmMedium = "picturejampage";
            utmTerm = getReferralFieldValue(UTM_TERM_KEY, referralSplit);
            utmContent = getReferralFieldValue(UTM_CONTENT_KEY, referralSplit);
            utmCampaign = getReferralFieldValue(UTM_CAMPAIGN_KEY, referralSplit);
        } else {
            utmMedium = "picturejampage";
            utmSource = "picturejampage";
            utmTerm = utmContent = utmCampaign = null;
        }
    }

    /**
     * Each non-empty field is appended in a fixed order, and the result is prefixed with
     * "referrer=" only when it is not empty. The defaults give
     * "referrer=utm_source%3Dpicturejampage%26utm_medium%3Dpicturejampage". If the source is null
     * or empty, the text after "referrer=" begins with "%26".
     */
    public String createReferralString(){
        String referralString = "";

        if(utmSource!=null && !utmSource.isEmpty())
            referralString = referralString + UTM_SOURCE_KEY + "%3D" + utmSource;

        if(utmMedium!=null && !utmMedium.isEmpty())
            referralString = referralString + "%26" + UTM_MEDIUM_KEY + "%3D" + utmMedium;

        if(utmTerm!=null && !utmTerm.isEmpty())
            referralString = referralString + "%26" + UTM_TERM_KEY + "%3D" + utmTerm;

        if(utmContent!=null && !utmContent.isEmpty())
            referralString = referralString + "%26" + UTM_CONTENT_KEY + "%3D" + utmContent;

        if(utmCampaign!=null && !utmCampaign.isEmpty())
            referralString = referralString + "%26" + UTM_CAMPAIGN_KEY + "%3D" + utmCampaign;

        if (!referralString.isEmpty()) referralString = "referrer=" + referralString;

        return  referralString;
    }

    /**
     * Takes the first part that contains the key anywhere, not only as a prefix, and returns the
     * text between the first and second '=', so "utm_term=x=y" gives "x". A matching part with no
     * value is passed over and the search goes on; if nothing matches, the result is null.
     */
    private String getReferralFieldValue(String referralField, String[] referralArray){
        for (String aReferralArray : referralArray) {
            if (aReferralArray.contains(referralField)) {
                String[] split = aReferralArray.split("=");
                if (split.length > 1)
                    return split[1];
            }
        }
        return null;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public void setUtmTerm(String utmTerm) {
        this.utmTerm = utmTerm;
    }

    public void setUtmContent(String utmContent) {
        this.utmContent = utmContent;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }
}

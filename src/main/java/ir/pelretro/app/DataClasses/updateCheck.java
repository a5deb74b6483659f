/*
 * Holds update data: the current version, plus minimum versions, URIs and descriptions for forced
 * and recommended updates, and a product type.
 */
package ir.pelretro.app.DataClasses;

public class updateCheck {
    public Long creationDate;
    public String recommendedUpdateDescription;
    public String uriForForceUpdate;
    public String minVersionToRecommendedUpdate;
    public String currentVersion;
    public String forceUpdateDescription;
    public String uriForRecommendedUpdate;
    public String minVersionToForceUpdate;
    public int productType;
    public int id;
}

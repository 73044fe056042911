/*
 * Keeps an organization as a local database record, filled from server OrganizationJson by
 * mergeJson. mergeJson copies only non-empty values, so missing fields keep what is stored.
 * Records can be listed together or found by org_id, and equality compares orgId only.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.OrganizationJson;
import com.orm.BaseRecord;

import java.util.List;

public class Organization extends BaseRecord<Organization> {

    private String orgName;
    private String orgId;
    private String profileImage;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public static List<Organization> getOrganizations() {
        // A null where clause selects every stored organization.
        return find(Organization.class, null);
    }

    public static Organization getByOrgId(String orgId) {
        return findOne(Organization.class, "org_id=?", orgId);
    }

    @Override
    public void delete() {
        super.delete();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Organization that = (Organization) o;

        if (!orgId.equals(that.orgId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Until an orgId is assigned, the record's database id supplies the hash instead.
        if (orgId == null)
            return getId().hashCode();

        return orgId.hashCode();
    }

    /**
     * Unlike the note merge, an empty string is skipped for every field here, so this method can
     * never clear a value to empty.
     */
    public void mergeJson(OrganizationJson json) {
        if (json.org_name != null && !json.org_name.isEmpty())
            setOrgName(json.org_name);

        if (json.org_id != null && !json.org_id.isEmpty())
            setOrgId(json.org_id);

        if (json.profile_image != null && !json.profile_image.isEmpty())
            setProfileImage(json.profile_image);
    }
}

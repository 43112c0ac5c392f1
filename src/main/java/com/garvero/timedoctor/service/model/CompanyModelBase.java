/*
 * Keeps the local company table for one user in step with the company list in a login response,
 * not with a server sync. fetchCompaniesFromLoginResponse first finds the user id for the
 * response's current company. It then walks the indexed company entries, updating stored ones and
 * inserting new ones, and finally deletes that user's stored companies missing from the list. The
 * sync-chain hooks do nothing: the performer only clears the sync flags, incoming chain data
 * aborts, and syncChainFinished skips the base class handling.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompanyDao;
import com.garvero.timedoctor.service.webclient.WebClientUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base model for companies employing a user.
 */

/* package */
class CompanyModelBase extends BaseModel<TimeDoctorCompany> {

    /**
     * Matches on both company id and owning user id, so the same company stored for two users
     * stays separate; a null argument returns null without querying.
     */
    public TimeDoctorCompany findCompanyWithDbId(Integer anId, Integer parentUserId) {

        if (anId == null || parentUserId == null) return null;

        QueryBuilder<TimeDoctorCompany> qb = this.createQb();

        qb
                .where(TimeDoctorCompanyDao.Properties.ParentUserDbId.eq(parentUserId),
                        TimeDoctorCompanyDao.Properties.DbId.eq(anId))
                .limit(1);
        return qb.unique();
    }

    /**
     * Sorted by name ascending; a null user id gives null rather than an empty list.
     */
    public List<TimeDoctorCompany> getCompanies(Integer parentUserId) {
        if (parentUserId == null) return null;

        QueryBuilder<TimeDoctorCompany> qb = this.createQb();

        qb
                .where(TimeDoctorCompanyDao.Properties.ParentUserDbId.eq(parentUserId))
                .orderAsc(TimeDoctorCompanyDao.Properties.Name);
        return qb.list();
    }


    @Override
    public HashMap<String, String> getApiMethodParameters(String apiMethod) {
        return null;
    }

    /**
     * Resets the flags that BaseModel.syncWithServer has just set, so a sync call on this model
     * ends at once without contacting the server.
     */
    @Override
    protected void syncWithServerPerformer() {
        mLastSyncResult = 0;
        mIsSyncing = false;
    }

    /**
     * Left empty so that none of BaseModel's result handling, clearing or pending-sync replay runs
     * for companies.
     */
    @Override
    public void syncChainFinished(int result, String resultString) {

    }

    @Override
    public int syncChainReceivedData(HashMap<String, String> data, String apiMethod) {
        return ModelConstants.CHAIN_STATUS_ABORT;
    }


    /* Protected */

    protected Integer fetchUserIdFromLoginResponse(HashMap<String, String> data) {
        // Entries are read as indexed keys built by WebClientUtils.responseDictKey, and the loop
        // stops at the first index with no company_id. The user id comes from the entry whose
        // company_id equals the top-level company_id. If none matches, or its user_id does not
        // parse as an int, USER_ID_NULL is returned.
        Integer currentUserId = ModelConstants.USER_ID_NULL; // Default assumption
        String currentCompanyId = data.get("company_id");

        // Enumerate response dict to fetch list
        for (int idx = 0; ; idx++) {

            // check for company id
            String companyId = data.get(WebClientUtils.responseDictKey("company_id", idx));
            //break loop
            if (companyId == null) break;

            // Compare company
            if (companyId.equals(currentCompanyId)) {
                // Fetch and save user id
                // Parse
                try {
                    currentUserId = Integer.parseInt(data.get(WebClientUtils.responseDictKey("user_id", idx)));
                } catch (NumberFormatException nfe) {
                    mLog.warn("Error getting current user id for child company context from login response.");
                }
                break;
            }
        }

        return currentUserId;
    }

    protected void fetchCompaniesFromLoginResponse(HashMap<String, String> data) {

        Integer currentUserId = this.fetchUserIdFromLoginResponse(data);
        ArrayList<Integer> processedCompanyIds = new ArrayList<>();
        // A user id of zero or below stops here, before any insert, update or purge.
        if (currentUserId.intValue() <= 0) return;

        // Enumerate and parse array elements
        for (int index = 0; ; index++) {

            // Check for company id
            String companyId = data.get(WebClientUtils.responseDictKey("company_id", index));
            // break loop
            if (companyId == null) break;

            // Parse company id / check entity
            TimeDoctorCompany companyEntity = null;
            Integer id = Integer.parseInt(companyId);
            // Stored rows are matched per user, so the same company id stored under another user
            // counts as new here.
            companyEntity = this.findCompanyWithDbId(id, currentUserId);

            // Check that data is valid
            try {

                // Update the company
                if (companyEntity != null) {

                    // Fill in the entity
                    boolean updated = companyEntity.populateWithApiResponse(data, index, currentUserId);

                    // Writes only when populateWithApiResponse reports a change.
                    if (updated) {
                        this.getDaoSession().update(companyEntity);
                        mLog.info("Existing company entity has been updated.");
                    }
                }
                // Insert a new company
                else {

                    // Create new company entity
                    companyEntity = TimeDoctorCompany.companyFromApiResponseAtIndex(data, index, currentUserId);
                    // Insert entity
                    this.getDaoSession().insert(companyEntity);
                    mLog.info("New company entity has been created.");
                }

            } catch (Exception e) {
                mLog.error("Failed to process the company entity: wrong data received from the server.");
                // A failed entry is skipped without being marked as processed, so if it was
                // already stored, the purge below deletes it.
                continue; // Continue inserting objects
            }

            // Mark company as being processed
            processedCompanyIds.add(companyEntity.getDbId());
        }

        // Purge inactive companies
        this.purgeInactiveCompaniesForUser(currentUserId, processedCompanyIds);
    }

    /**
     * Deletes each of the user's stored companies whose id is missing from the list; for example,
     * stored companies 3, 5 and 8 with only 3 and 5 in the response leave 3 and 5.
     */
    protected void purgeInactiveCompaniesForUser(Integer userId, ArrayList<Integer> activeCompanyIds) {

        List<TimeDoctorCompany> currentCompanies = this.getCompanies(userId);
        for (TimeDoctorCompany company : currentCompanies) {
            // Check if company is active
            if (!activeCompanyIds.contains(company.getDbId())) {
                // Remove
                this.getDaoSession().delete(company);
            }
        }
    }


    @Override
    protected QueryBuilder<TimeDoctorCompany> createQb() {
        return this.getDaoSession().getTimeDoctorCompanyDao().queryBuilder();
    }

}

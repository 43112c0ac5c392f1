/*
 * Uploads the logged-in user's unsynced location fixes to the server in batches and stamps them as
 * synced. syncWithServerPerformer starts a SyncChain for the upload API. getApiMethodParameters
 * then picks the batch, builds its request parameters and keeps the batch in mEntriesToUpload.
 * syncChainReceivedData marks exactly that batch once the server answers, so the reply handling
 * must follow the parameter call for the same batch.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorLocation;
import com.garvero.timedoctor.service.model.entities.TimeDoctorLocationDao;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.webclient.WebClientConstants;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads the current user's recorded location fixes, oldest first, and marks them synced.
 */
class LocationModelBase extends BaseModel<TimeDoctorLocation> {

    /**
     * Holds the batch built by the latest getApiMethodParameters call; it is replaced on each
     * call, so a reply only marks the most recent batch.
     */
    protected List<TimeDoctorLocation> mEntriesToUpload = new ArrayList<>();

    @Override
    protected void syncWithServerPerformer() {
        // Without a login there is no user to query for, so the chain is reported finished with
        // status 0 and no request is made.
        if (!UserModel.instance().isLoggedIn()) {
            syncChainFinished(0, null);
            return;
        }

        new SyncChain("SyncLocations", this, WebClientConstants.API_UPLOAD_LOCATIONS).start();
    }

    @Override
    public HashMap<String, String> getApiMethodParameters(String apiMethod) {
        mEntriesToUpload = new ArrayList<>();
        // Only rows still lacking a sync date are picked, oldest first and at most 100 per
        // request.
        List<TimeDoctorLocation> locations = createQb().where(
                TimeDoctorLocationDao.Properties.UserId.eq(UserModel.instance().getActualUserId()),
                TimeDoctorLocationDao.Properties.SyncDate.isNull())
                .orderAsc(TimeDoctorLocationDao.Properties.Date).limit(100).list();
        HashMap<String, String> outResult = new HashMap<>();
        for (TimeDoctorLocation location : locations) {
            // A fix whose entry is gone (purged or wiped at logout) cannot name its task.
            if (location.getTimeTrackingEntry() == null) {
                getDaoSession().delete(location);
                continue;
            }
            // The index is the position in the upload list, not in the query result, so deleted
            // fixes leave no gaps: if the second of three is deleted, the other two use indices 0
            // and 1.
            location.populateToApiParameters(outResult, mEntriesToUpload.size());
            mEntriesToUpload.add(location);
        }
        // Null means there is nothing to send, including when every fetched fix was deleted above.
        return mEntriesToUpload.isEmpty() ? null : outResult;
    }

    @Override
    public int syncChainReceivedData(HashMap<String, String> dict, String apiMethod) {
        // Every fix in the batch gets the same sync date, taken from company time, and all updates
        // are written in one transaction.
        final Date syncDate = UserModel.instance().getActualCompanyTime();
        // Captured in a local so the runnable updates this batch even if the field is reassigned
        // meanwhile.
        final List<TimeDoctorLocation> uploaded = mEntriesToUpload;
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (TimeDoctorLocation location : uploaded) {
                    location.setSyncDate(syncDate);
                    getDaoSession().update(location);
                }
            }
        });
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    @Override
    protected QueryBuilder<TimeDoctorLocation> createQb() {
        return BaseModel.getDaoSession().getTimeDoctorLocationDao().queryBuilder();
    }
}

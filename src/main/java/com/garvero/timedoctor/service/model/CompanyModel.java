package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;

import java.util.HashMap;

/**
 * Represents a model for companies employing the user.
 */

/*
    Companies are not synced, as this information is provided by the login method.
 */

public class CompanyModel extends CompanyModelBase {

    private static CompanyModel mInstance;

    /**
     * init only forces creation, so the constructor's logout receiver is registered early.
     */
    public static CompanyModel instance() {
        if (null == mInstance) {
            mInstance = new CompanyModel();
        }
        return mInstance;
    }

    public static void init() {
        CompanyModel.instance();
    }

    /**
     * Companies come only from the login response; this model does no server sync.
     */
    public void saveDownloadedCompanies(HashMap<String, String> data) {
        this.fetchCompaniesFromLoginResponse(data);
    }

    public void updateCompany(TimeDoctorCompany aCompany) {
        this.getDaoSession().update(aCompany);
    }

}

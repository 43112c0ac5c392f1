/*
 * Holds one company row and fills it from a parsed web response. The row key id stays null until
 * the DAO inserts the row. dbId, name, domain and childUserDbId come from indexed keys of a flat
 * response map, while the caller supplies parentUserDbId. populateWithApiResponse does the
 * parsing, and companyFromApiResponseAtIndex wraps it for a new instance.
 */
package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.TextHelper;

import java.util.HashMap;

/**
 * Entity mapped to table "TIME_DOCTOR_COMPANY".
 */
public class TimeDoctorCompany {

    /**
     * Local row key, assigned on insert; it is separate from dbId, which comes from the response's
     * company_id.
     */
    private Long id;
    private int childUserDbId;
    private int dbId;
    private String domain;
    private String name;
    private int parentUserDbId;
    /**
     * The response parsing never sets this field, so it keeps whatever it held before, which is
     * null on a fresh instance.
     */
    private String lastFolder;

    public TimeDoctorCompany() {
    }

    public TimeDoctorCompany(Long id) {
        this.id = id;
    }

    public TimeDoctorCompany(Long id, int childUserDbId, int dbId, String domain, String name, int parentUserDbId, String lastFolder) {
        this.id = id;
        this.childUserDbId = childUserDbId;
        this.dbId = dbId;
        this.domain = domain;
        this.name = name;
        this.parentUserDbId = parentUserDbId;
        this.lastFolder = lastFolder;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getChildUserDbId() {
        return childUserDbId;
    }

    public void setChildUserDbId(int childUserDbId) {
        this.childUserDbId = childUserDbId;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentUserDbId() {
        return parentUserDbId;
    }

    public void setParentUserDbId(int parentUserDbId) {
        this.parentUserDbId = parentUserDbId;
    }

    public String getLastFolder() {
        return lastFolder;
    }

    public void setLastFolder(String lastFolder) {
        this.lastFolder = lastFolder;
    }

    /**
     * i selects one company among several in the same response map; parsing errors propagate, so
     * no partly filled company is returned.
     */
    public static TimeDoctorCompany companyFromApiResponseAtIndex(HashMap<String, String> dict, int i, int parentUserDbId) throws Exception {
        TimeDoctorCompany company = new TimeDoctorCompany();
        company.populateWithApiResponse(dict,i, parentUserDbId);
        return company;
    }

    public boolean populateWithApiResponse(HashMap<String, String> dict, int i, int parentUserDbId) throws Exception {
        // WebClientUtils.responseDictKey builds each key per index, so each company's fields are
        // read from its own entries.
        String domain = dict.get(WebClientUtils.responseDictKey("company_domain", i));
        String dbId = dict.get(WebClientUtils.responseDictKey("company_id", i));
        String name = dict.get(WebClientUtils.responseDictKey("company_name", i));
        String childUserDbId = dict.get(WebClientUtils.responseDictKey("user_id", i));

        // domain may be missing and is then stored as null; the other three are required, and a
        // missing one throws before any field is set.
        if (dbId == null || name == null || childUserDbId == null) {
            throw new Exception("Invalid company in response data.");
        }

        // Integer.parseInt throws NumberFormatException on non-numeric text; if only dbId is bad,
        // childUserDbId has already been changed by then.
        setChildUserDbId(Integer.parseInt(childUserDbId));
        setDbId(Integer.parseInt(dbId));
        setDomain(domain);
        setName(TextHelper.stripHtmlCharacters(name));
        setParentUserDbId(parentUserDbId);

        // Returns true whenever it returns normally; failure shows up only as an exception.
        return true;
    }

}

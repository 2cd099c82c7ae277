package com.peldalin.selfplatform.module.net.webservice;

import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phone_AuthCode;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;

import java.util.List;

/**
 * Synchronous hospital calls (run inside an AsyncCallback.callAsync); they go through ApiCodeTemplate.
 */
public class WebServiceController {

    public static List<T_Phr_BaseInfo> getFamilyMembers() throws Exception {
        return ApiCodeTemplate.getFamilyMembers();
    }

    public static T_Phone_AuthCode getValidationCode(String phone) throws Exception {
        return ApiCodeTemplate.getValidationCode(phone);
    }

    /**
     * @return true once the server has bound the card
     */
    public static Boolean bindCard(ExT_Phr_CardBindRec card) throws Exception {
        return ApiCodeTemplate.bindCard(card);
    }
}

/*
 * Stores one client id with its list of LabelRush records. The record id is derived from the
 * client id alone, so the same client maps to the same id, and doSave registers that id before
 * each save.
 */
package com.calrevio.gmailclient.model;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushDisableAutodelete;
import co.uk.rushorm.core.annotations.RushList;

import com.calrevio.gmailclient.data.GmailContract;

import java.util.List;

@RushCustomTableName(name = GmailContract.TABLE_CLIENTS)
public class ClientRush extends BaseRushObject {
    private final static String TAG = ClientRush.class.getSimpleName();
    private String id;
    private String clientId;

    @RushDisableAutodelete
    @RushList(classType = LabelRush.class)
    private List<LabelRush> labelList;


    public ClientRush() {
    }

    public ClientRush(String clientId, List<LabelRush> labelList) {
        this.clientId = clientId;
        this.id = generateId();
        this.labelList = labelList;
    }

    @Override
    protected void doSave() {
        RushCore.getInstance().registerObjectWithId(this, getId());
    }

    private String generateId() {
        // Example: clientId "a" (hash 97) gives 17*97 = "1649". Large hashes wrap around and can
        // give a negative id, and a null clientId throws here.
        return "" + (17 * clientId.hashCode());
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<LabelRush> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<LabelRush> labelList) {
        this.labelList = labelList;
    }

    public void addLabel(LabelRush label) {
        // The no-argument constructor leaves labelList null, so a list must be set or loaded
        // before adding.
        this.labelList.add(label);
    }

    public static final class Columns {
        public static final String LABEL_LIST = "labelList";
        public static final String CLIENT_ID = "clientId";
        public static final String ID = "id";
    }
}

/*
 * Reads one source's identification from stored messages and exposes make, model, serial number
 * and software id as strings. The component-id message is split on '*' into make, model and serial
 * fields, while the software id is taken whole. All fields start as empty arrays, so they stay
 * empty when the source has no component-id message.
 */
package com.dranobex.paclink.model;

import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.helper.Helper;

public class Identification {

    private byte[] _Make;
    private byte[] _Model;
    private byte[] _SerialNo;
    private byte[] _SoftwareId;
    public boolean isAvailable;

    public Identification(PGNDataModel dataStorage, int Source) {
        _Make = new byte[0];
        _Model = new byte[0];
        _SerialNo = new byte[0];
        _SoftwareId = new byte[0];
        isAvailable = dataStorage.MessageDataExists(PGNDirectory.PGNs.ComponentId, Source);

        if (isAvailable) {
            _SoftwareId = dataStorage.GetMessageData(PGNDirectory.PGNs.SoftwareId, Source);

            byte[] ComponentId = dataStorage.GetMessageData(PGNDirectory.PGNs.ComponentId, Source);
            // The first pass sizes the fields from the star positions, each length counting the
            // bytes since the previous star; for "AB*CD*EF*" the stars at 2, 5 and 8 give lengths
            // 2, 2 and 2.
            for (int i = 0; i < ComponentId.length; i += 1) {
                if (ComponentId[i] == '*') {
                    if (_Make.length == 0) {
                        _Make = new byte[i];
                    } else if (_Model.length == 0) {
                        _Model = new byte[i - _Make.length - 1];
                    } else {
                        _SerialNo = new byte[i - _Make.length - _Model.length - 2];
                    }
                }
            }

            Byte Make_Index = 0;
            Byte Model_Index = 0;
            Byte Serial_Index = 0;

            // The second pass copies the non-star bytes in order, filling make, then model, then
            // serial; bytes beyond those lengths are dropped, so any text after the last star is
            // ignored.
            for (int i = 0; i < ComponentId.length; i += 1) {
                if (ComponentId[i] == '*') {
                    continue;
                }
                if ((Make_Index < _Make.length)) {
                    _Make[Make_Index] = ComponentId[i];
                    Make_Index++;
                } else if ((Model_Index < _Model.length)) {
                    _Model[Model_Index] = ComponentId[i];
                    Model_Index++;
                } else if ((Serial_Index < _SerialNo.length)) {
                    _SerialNo[Serial_Index] = ComponentId[i];
                    Serial_Index++;
                }
            }
        }
    }

    /**
     * property get:: Make
     */
    public String Make() {
        return Helper.GetStringData(this._Make);
    }

    /**
     * property get:: Model
     */
    public String Model() {
        return Helper.GetStringData(this._Model);
    }

    /**
     * property get:: SerialNo
     */
    public String SerialNo() {
        return Helper.GetStringData(this._SerialNo);
    }

    /**
     * property get:: SoftwareId
     */
    public String SoftwareId() {
        return Helper.GetStringData(this._SoftwareId);
    }

}

/*
 * Holds the result of buildFirmwareBean: a single combined authorization string and two lists of
 * hex record strings. The fields are filled through the setters, and toString joins all three into
 * one line.
 */
package com.dorsario.lock.library.firmware;

import java.util.List;

public class FirmwareBean {

    /**
     * Encrypted authorization blocks followed by a 16-character plain tail of checksums and zeros.
     */
    private String epCodeStr;
    private List<String> eppList;
    private List<String> codeList;

    public String getEpCodeStr() {
        return epCodeStr;
    }

    public void setEpCodeStr(String epCodeStr) {
        this.epCodeStr = epCodeStr;
    }

    public List<String> getEppList() {
        return eppList;
    }

    public void setEppList(List<String> eppList) {
        this.eppList = eppList;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TerminusFirmwareBean [");
        sb.append("EpCodeStr=").append(epCodeStr);
        sb.append(", EppList=").append(eppList);
        sb.append(", CodeList=").append(codeList);
        sb.append("]");
        return sb.toString();
    }
}

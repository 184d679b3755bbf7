/*
 * Carries five strings for one lock pairing: lock address, password, pair address, address index
 * and lock category. They are set once by the constructor and read back through getters. There are
 * no setters, but the fields are package-visible and not final.
 */
package com.dorsario.lock.library.domain;

public class TerminusCipherToKeyEntity {

    String lockAddress;
    String password;
    String pairAddress;
    String addressIndex;
    String lockCategory;

    public TerminusCipherToKeyEntity(String lockAddress, String password, String pairAddress, String addressIndex, String lockCategory) {
        this.lockAddress = lockAddress;
        this.password = password;
        this.pairAddress = pairAddress;
        this.addressIndex = addressIndex;
        this.lockCategory = lockCategory;
    }

    public String getLockAddress() {
        return lockAddress;
    }

    public String getPassword() {
        return password;
    }

    public String getPairAddress() {
        return pairAddress;
    }

    public String getAddressIndex() {
        return addressIndex;
    }

    public String getLockCategory() {
        return lockCategory;
    }

    /**
     * Builds a debug string with every field, the password included, under m-prefixed labels that
     * differ from the field names.
     */
    @Override
    public String toString() {
        return "TerminusCipherToKeyEntity{" +
                "mLockAddress='" + lockAddress + '\'' +
                ", mPassword='" + password + '\'' +
                ", mPairAddress='" + pairAddress + '\'' +
                ", mAddressIndex='" + addressIndex + '\'' +
                ", mLockCategroy='" + lockCategory + '\'' +
                '}';
    }
}

/*
 * Plain holder for the signing certificate's details returned by certInfo. CertInfoTest expects
 * owner and publisher to contain CN= and the key serial, and both dates to be eight-digit yyyyMMdd
 * text.
 */
package com.welmenix.device.key;

public class KeyCertInfo {

    private String owner;
    private String startDate;
    private String expiredDate;
    private String publisher;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }
}

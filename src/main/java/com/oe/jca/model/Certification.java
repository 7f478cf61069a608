/*
 * Lists the certificate kinds, each with a number, a name and the certificate file name to use.
 */
package com.oe.jca.model;

import java.util.Arrays;

public enum Certification {
    MAIN(0, "main", "JCAT Certificate of Completion-Form.pdf"),
    NURSE(1, "ce_nurse", "JCAT CE RN Certificate-JCAT.pdf");

    private final int number;
    private final String name;
    private final String certFileName;

    /**
     * A number that matches no constant falls back to MAIN rather than failing.
     */
    public static Certification getCertification(int num) {
        return Arrays.stream(Certification.values()).filter(v -> v.number == num).findFirst().orElse(MAIN);
    }

    Certification(int number, String name, String certFileName) {
        this.number = number;
        this.name = name;
        this.certFileName = certFileName;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCertFileName() {
        return certFileName;
    }
}

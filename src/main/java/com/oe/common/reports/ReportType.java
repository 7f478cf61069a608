/*
 * The single kind; its lowercase name starts generated report file names.
 */
package com.oe.common.reports;

/**
 * Kinds of report a report service can generate.
 */
public enum ReportType {
    SUMMARY
}

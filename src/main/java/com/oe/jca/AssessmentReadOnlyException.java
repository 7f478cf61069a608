/*
 * Checked exception whose message is looked up in JcaRes by key, with the key itself passed as the
 * default text.
 */
package com.oe.jca;

import com.oe.jca.bundles.JcaRes;

/**
 * Thrown when an update or delete is refused because the assessment is read-only. The message is
 * the user-facing text of the given bundle key.
 */
public class AssessmentReadOnlyException extends Exception {

    public AssessmentReadOnlyException(String messageKey) {
        super(JcaRes.getOrDefault(messageKey, messageKey));
    }
}

/*
 * Merges studies that share an identifier key into Exam entries. The key is a SHA-1 hex digest of
 * the repository name plus either the patient ID and accession number or the study instance UID,
 * and the static groupByExam flag picks which. groupStudiesByExam stamps each study with its key,
 * sorts the list, then merges neighbours with equal keys in a single pass.
 */
package com.jalnetia.resmd;

import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.StudyGroupingIdComparator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExamGroupingUtil {

    private static final Comparator<Study> GROUPING_COMPARATOR = new StudyGroupingIdComparator();

    /**
     * Shared by every caller; decides which fields calculateIdentifierKey hashes.
     */
    private static boolean groupByExam = false;

    private ExamGroupingUtil() {
        // Utility class
    }

    public static void setGroupByExam(final boolean isGroupByExamEnabled) {
        
        // Once enabled, grouping by exam stays enabled until the application restarts
        if(!groupByExam) {
            ExamGroupingUtil.groupByExam = isGroupByExamEnabled;
        }
    }
    
    /**
     * Groups studies for exams perspective. The grouped studies are returned
     * in a studies list, where entries represent either single study or an
     * exam, which is a group of studies with the same identifier key.
     */
    public static List<Study> groupStudiesByExam(final List<Study> studies) {
        final List<Study> retval = new ArrayList<Study>();

        for (final Study study : studies) {
            // Input must be plain studies; an Exam anywhere aborts the call before any sorting.
            if (study instanceof Exam) {
                throw new IllegalArgumentException("List of studies cannot contain exams!");
            }
            
            try {
                study.setIdentifierKey(calculateIdentifierKey(study));
            } catch (final NoSuchAlgorithmException e) {
                // The Java platform requires SHA-1 and UTF-8 support, so these branches are not
                // expected to run.
                throw new RuntimeException("Unexpected error!", e);
            } catch (final UnsupportedEncodingException e) {
                throw new RuntimeException("Unexpected error!", e);
            }
        }
        // Sorts the caller's list in place. The merge below joins only adjacent studies, so equal
        // keys must end up next to each other.
        Collections.sort(studies, GROUPING_COMPARATOR);

        Study lastStudy = null;
        for (final Study study : studies) {
            final String currentGroup = study.getIdentifierKey();
            if(lastStudy == null) {
                lastStudy = study;
            } else if (currentGroup.equals(lastStudy.getIdentifierKey())) {
                // Example: keys A, A, A, B produce an Exam of the first two, then the third is
                // added to it, then B flushes the Exam. The result is [Exam(A,A,A), B].
                if (lastStudy instanceof Exam) {
                    final Exam exam = (Exam)lastStudy;
                    exam.getStudiesInExam().add(study);
                    exam.invalidate();
                } else {
                    final Exam exam = new Exam();
                    final List<Study> examStudies = new ArrayList<Study>();
                    examStudies.add(lastStudy);
                    examStudies.add(study);
                    exam.setStudiesInExam(examStudies);
                    lastStudy = exam;
                }
            } else {
                retval.add(lastStudy);
                lastStudy = study;
            }
        }
        
        // An empty input leaves lastStudy null and returns an empty list.
        if(lastStudy != null) {
            retval.add(lastStudy);
        }

        return retval;
    }
    
    public static String calculateIdentifierKey(final Study study) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        final StringBuilder sb = new StringBuilder();
        if (!ExamGroupingUtil.groupByExam) {
            sb.append(study.getRepositoryName());
            sb.append(study.getStudyInstanceUID());
        }
        else if (study.getPatientID() != null && !study.getPatientID().isEmpty() && study.getAccessionNumber() != null && !study.getAccessionNumber().isEmpty()) {
            sb.append(study.getRepositoryName());
            sb.append(study.getPatientID());
            sb.append(study.getAccessionNumber());
        } else {
            sb.append(study.getRepositoryName());
            sb.append(study.getStudyInstanceUID());
        }
        digest.update(sb.toString().getBytes("UTF-8"));
        // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so a key can
        // be shorter than 40 hex digits; within this class keys are only compared with equals.
        return new BigInteger(1, digest.digest()).toString(16);
    }
}

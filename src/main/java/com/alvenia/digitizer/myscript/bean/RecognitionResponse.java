/*
 * Gson target for a textResult reply. onMessage takes the label of the first candidate in
 * textSegmentResult as the recognized text; selectedCandidateIdx, the scores and the word segments
 * are parsed but not read.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;
import java.util.List;

public class RecognitionResponse implements Serializable {
    public String instanceId;
    public String type;
    public Result result;

    public static class Result implements Serializable {
        public TextSegmentResult textSegmentResult;
        public List<Object> wordSegments;

        public static class TextSegmentResult implements Serializable {
            public List<Candidates> candidates;
            public int selectedCandidateIdx;

            public static class Candidates implements Serializable {
                public List<Object> children;
                public String label;
                public int normalizedScore;
                public double resemblanceScore;
            }
        }
    }
}

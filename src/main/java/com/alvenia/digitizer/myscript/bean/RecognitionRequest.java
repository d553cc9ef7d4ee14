/*
 * Start message carrying the strokes to recognize and the text settings; Gson writes the public
 * fields as nested JSON objects and lists.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecognitionRequest implements Serializable {

    public String type = "start";

    public TextParameter textParameter;

    public List<InputUnits> inputUnits;

    public static class TextParameter implements Serializable {
        /**
         * Default language, replaced by RecognitionTask only when a non-null language is given.
         */
        public String language = "zh_CN";
        public String textInputMode = "CURSIVE";
        public String resultDetail = "WORD";

        /**
         * These lists are sent empty; RecognitionTask never fills them.
         */
        public List<?> contentTypes = new ArrayList<>();
        public List<?> subsetKnowledges = new ArrayList<>();
        public List<?> userLkWords = new ArrayList<>();
        public List<?> userResources = new ArrayList<>();

        public TextProperties textProperties;

        public static class TextProperties implements Serializable {

            /**
             * One candidate is requested, matching onMessage reading only the candidate at index
             * 0.
             */
            public int textCandidateListSize = 1;
            public int wordPredictionListSize = 0;
            public int wordCompletionListSize = 0;
            public boolean enableOutOfLexicon = false;
            public boolean discardCaseVariations = false;
            public boolean discardAccentuationVariations = false;
            public boolean enableTagger = false;
        }
    }

    public static class InputUnits implements Serializable {

        public String textInputType = "MULTI_LINE_TEXT";

        public List<Components> components;

        public static class Components implements Serializable {

            /**
             * x and y hold one entry per point in the same order; t is sent empty.
             */
            public List<Integer> x;
            public List<Integer> y;
            public List<Integer> t;
            public String type;

        }

    }

}

/*
 * Scores a matched term from the three varint integers stored in its payload. The expected
 * experience range for that term is looked up in scoringDataObj. Scores start at 100, lose points
 * for an experience gap, years since skill_last and a level shortfall, and are floored at 50.
 * Module id 4 always scores 100, and a range bound of -1 always scores 0.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;

public class RecruitPayloadScorer extends  PayloadScorer{

    private int moduleId;
    private static final Log LOGGER = LogFactory.getLog("com.adventnet.zoho.search.dfslucene9.RecruitPayloadScorer");
    /**
     * Captured once per scorer instance, so all scoring by this object uses the year current at
     * construction.
     */
    private int currYear = Calendar.getInstance().get(Calendar.YEAR);
    private static final int MAX_SKILL_LEVEL = 100;
    private static final int MAX_SCORE=100;
    private static final int MIN_SCORE=50;

    public RecruitPayloadScorer(JSONObject scoringDataObj, int moduleId) throws  Exception{
        this.scoringDataObj = scoringDataObj;
        this.moduleId = moduleId;
    }

    @Override
    public float scorePayload(BytesRef payload, Term term) {
        int expectedExpStart = 0;
        int expectedExpEnd = 0;
        try {
            if(this.scoringDataObj != null){
                // The lookup is keyed by the term text. If that key is missing, getJSONObject
                // throws; the exception is logged and both bounds stay 0.
                JSONObject exp = this.scoringDataObj.getJSONObject(term.text());
                if(exp.has("start_range")) {
                    expectedExpStart = exp.getInt("start_range");
                }
                if(exp.has("end_range")) {
                    expectedExpEnd = exp.getInt("end_range");
                }
            }
        } catch (Exception e) { LOGGER.warn("Exception while fetching Start and End range ", e); }

        if (expectedExpStart == -1 || expectedExpEnd == -1) {
            LOGGER.debug("returning 0 as expectedExpStart == -1 || expectedExpEnd == -1");
            return 0.0f;
        }

        float final_score = 0.0f;
        try {
            // Copies only the payload's own slice of the backing array, since BytesRef may point
            // into a larger shared buffer.
            ByteArrayInputStream bis = new ByteArrayInputStream(Arrays.copyOfRange(payload.bytes, payload.offset, payload.offset + payload.length));
            if (moduleId == 4) { //Module4 score should not be calculated
                final_score = 100.0f;
            }else {
                // The payload is read in a fixed order: skill_last, then skill_exp, then
                // skill_level. A payload holding fewer than three values throws EOFException,
                // which is logged, and the score is then 0.
                final_score = final_score + calculateScore(expectedExpStart, expectedExpEnd, readInt(bis), readInt(bis), readInt(bis));
                LOGGER.debug("Score calculated for module 1 is ------>"+final_score);
            }
        }
        catch (Exception ex) { LOGGER.warn("Exception while calculating score ", ex); }

        LOGGER.debug("Returning final_score----->"+final_score);
        return final_score;
    }

    private float calculateScore(int expected_exp_start, int expected_exp_end, int skill_last, int skill_exp, int skill_level) {
        LOGGER.debug("expected_exp_start --> "+expected_exp_start+"expected_exp_end-->"+expected_exp_end+"skill_last-->"+skill_last+"skill_exp-->"+skill_exp+"skill_level--->"+skill_level);
        int exp;
        if (expected_exp_start == -2 && expected_exp_end == -2) {
            exp = 0;
        }else {
            // The penalty is the distance outside the expected range. For example, with range 2 to
            // 5, skill_exp 7 gives 2, skill_exp 1 gives 1 and skill_exp 4 gives 0. Both bounds at
            // -2 turn this penalty off.
            exp =  skill_exp > expected_exp_end ? skill_exp - expected_exp_end : skill_exp < expected_exp_start ? expected_exp_start - skill_exp : 0;
        }
        // For example, with a gap of 2, a skill last used 2 years ago and level 60: 2 + 2*8 +
        // 40/8.0 = 23, so the score is 100 - 23 = 77. A value above 50 gives the floor score of
        // 50.
        float value = (float) (exp + (currYear - skill_last) * 8 + ((MAX_SKILL_LEVEL - skill_level) / 8.0));
        float cal_score =  MAX_SCORE - value;
        if (cal_score < MIN_SCORE) {
            cal_score = MIN_SCORE;
        }
        return cal_score;
    }

    /**
     * Decodes a little-endian base-128 varint: seven value bits per byte, with the high bit
     * meaning more bytes follow. For example, bytes 0x96 0x01 give 22 + (1 << 7) = 150. End of
     * stream before a terminating byte throws EOFException.
     */
    private static int readInt(InputStream in) throws IOException {
        int shift = 0;
        int value = 0;
        for (int b; (b = in.read()) >= 0; )
        {
            value += (b & 0x7F) << shift;
            shift += 7;
            if ((b & 0x80) == 0)
            {
                return value;
            }
        }
        throw new EOFException();
    }
}

/*
 * Splits text on whitespace and lowercases it. Each token of the form term|n1|n2 then becomes the
 * bare term, with its numbers stored as a variable-length payload. Tokens without a bar pass
 * through with no payload.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

public class  CustomPayloadAnalyzer extends Analyzer {

    private static final Log LOGGER =  LogFactory.getLog(CustomPayloadAnalyzer.class.getName());

    protected Analyzer.TokenStreamComponents createComponents(String fieldName) {
        final WhitespaceTokenizer src = new WhitespaceTokenizer();
        TokenStream tok = new LowerCaseFilter(src);
        tok = new PayloadFilter(tok);
        // Only the tokenizer takes the reader; the filters read from it in chain order.
        return new Analyzer.TokenStreamComponents(r -> src.setReader(r), tok);
    }

    private static class PayloadFilter extends TokenFilter {
        PayloadAttribute payAtt = addAttribute(PayloadAttribute.class);
        CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        public PayloadFilter(TokenStream in) {
            super(in);
        }
        // Splits "term|n1|n2..." into the term and a payload of encoded numbers
        public boolean incrementToken() throws IOException {
            if(input.incrementToken()) {
                final char[] buffer = termAtt.buffer();
                final int length = termAtt.length();
                for (int i=0; i<length; i++){
                    // Only the first bar counts; everything after it, including further bars,
                    // becomes payload numbers.
                    if(buffer[i] == '|'){
                        // split drops trailing empty strings, so apple|3| yields one number. An
                        // empty field between bars, as in a||5, becomes 0.
                        String[] data  = new String(buffer, i+1, (length-(i+1))).split("\\|");
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        for(int j = 0; j < data.length; j++){
                            if(!data[j].matches("")){
                                // Integer.parseInt throws NumberFormatException on a non-numeric
                                // field.
                                writeLong(bos, Integer.parseInt(data[j]));
                            }else {
                                writeLong(bos, 0);
                            }
                        }
                        payAtt.setPayload(new BytesRef(bos.toByteArray()));
                        // Shortening the term length cuts the bar and the numbers off the indexed
                        // term.
                        termAtt.setLength(i);
                        LOGGER.debug("payload set properly and length set is " + length);
                        return true;
                    }
                }
                // Attributes are reused across tokens, so clearing the payload stops an earlier
                // token's numbers from carrying over.
                payAtt.setPayload(null);
                return true;
            } else
                return false;
        }
    }

    // Writes the value as a variable-length integer, 7 bits per byte
    private static void writeLong(OutputStream out, long value) throws IOException {
        // For example, 200 writes 0xC8 then 0x01. A negative value is shifted as unsigned and
        // takes ten bytes.
        while (value < 0 || value > 127) {
            out.write((byte) ((value & 0x7FL) | 0x80L));
            value = value >>> 7;
        }
        out.write((byte) value);
    }
}

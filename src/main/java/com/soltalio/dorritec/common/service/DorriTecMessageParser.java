/*
 * Collects incoming text chunks in a buffer and pulls out each complete frame, passing one
 * DorriTecMessage per frame to the service in the order found. A frame cut off at the end of a
 * chunk stays in the buffer until a later chunk completes it.
 */
package com.soltalio.dorritec.common.service;

import com.soltalio.dorritec.common.data.DorriTecMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DorriTecMessageParser {

	public static final String TAG = "DorriTecMessageParser";

    /**
     * Matches 'O' or 'A', a two-digit group starting with 0, a two-digit service, then 1 to 30
     * characters without '|' before "|E".
     */
    private final Pattern pattern = Pattern.compile("(O|A)-0\\d-\\d\\d\\|[^\\|]{1,30}\\|E");
    private String input = "";

    private final CommonHappyService commonHappyService;

    public DorriTecMessageParser(CommonHappyService commonHappyService) {
        this.commonHappyService = commonHappyService;
    }

    public void parse(String newInput) {
        input = input.concat(newInput);
        final Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();

            // "A-03-12|55|E" joins "03" and "12" into "0312", which parses to 312.
            int identifier = Integer.parseInt(input.substring(start + 2, start + 4) + input.substring(start + 5, start + 7));

            // The value lies between the '|' at start + 7 and the closing "|E".
            DorriTecMessage newBlueMessage = new DorriTecMessage(identifier, input.substring(start + 8, end - 2), input.charAt(start) == 'A');

            commonHappyService.add(newBlueMessage);

            // Text before the frame is dropped with it, and reset makes the next find start at the
            // front of the shorter buffer.
            input = input.substring(end);
            matcher.reset(input);
        }
    }
}

/*
 * Validates resident ID numbers. It checks the type, then emptiness, then the shape (15 digits, or
 * 17 digits followed by a digit or X), then the birth date, and for 18-digit numbers the check
 * character. It returns the first error code found, or 0 when every check passes.
 */
package com.peldalin.selfplatform.common.utils.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 证件号码校验。validate 返回 0 表示有效，其他值为错误码。
 */
public class CardValidator {

    /** 居民身份证 */
    public static final int TYPE_ID_CARD = 5;

    private static final int VALID = 0;
    private static final int ERROR_EMPTY = 1;
    private static final int ERROR_FORMAT = 2;
    private static final int ERROR_DATE = 3;
    private static final int ERROR_CHECK_CODE = 4;
    private static final int ERROR_TYPE = -1;

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public int validate(String card, int type) {
        if (type != TYPE_ID_CARD) {
            return ERROR_TYPE;
        }
        if (card == null || card.length() == 0) {
            return ERROR_EMPTY;
        }
        String birth;
        // A 15-digit number holds a two-digit year, assumed to be in the 1900s.
        if (card.matches("\\d{15}")) {
            birth = "19" + card.substring(6, 12);
        } else if (card.matches("\\d{17}[\\dXx]")) {
            birth = card.substring(6, 14);
        } else {
            return ERROR_FORMAT;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // With lenient parsing off, an impossible date such as 19990230 throws a ParseException
        // instead of rolling over into March.
        format.setLenient(false);
        try {
            Date date = format.parse(birth);
            // A birth date later than the current time counts as a date error.
            if (date.after(new Date())) {
                return ERROR_DATE;
            }
        } catch (ParseException e) {
            return ERROR_DATE;
        }

        if (card.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // The regex has already made the first 17 characters digits. The weighted sum
                // modulo 11 picks the expected character from CHECK_CODES: remainder 0 gives 1,
                // and remainder 2 gives X.
                sum += (card.charAt(i) - '0') * WEIGHTS[i];
            }
            if (Character.toUpperCase(card.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
                return ERROR_CHECK_CODE;
            }
        }
        return VALID;
    }
}

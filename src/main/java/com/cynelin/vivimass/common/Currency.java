/*
 * Spells out a money amount, held as locale-formatted text, in words. toString parses the text and
 * picks one of two spellers: when the locale language is "vi" it goes to formatCurrencyV, which
 * reads each three-digit group with readNumber and appends a scale word from thousand_million and
 * the unit "đồng"; otherwise formatCurrencyE builds English from getHundreds, getTens, getDigit
 * and place. The locale is resolved once by getLocale and cached in currentLocale, which every
 * parsing path reads. toNumber, getCurrencyFomat and currencyFormattedOf only regroup digits and
 * spell nothing.
 */
package com.cynelin.vivimass.common;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

public class Currency {
    static final String[] numberString = {"không", "một", "hai", "ba", "bốn", "năm", "sáu", "bảy", "tám", "chín" };
    static final String[] thousand_million = {"", "nghìn", "triệu", "tỷ", "nghìn tỷ", "tỷ tỷ", "tỷ tỷ tỷ", "tỷ tỷ tỷ tỷ" };
    static final String unit_currency = "%sđồng";
    static final String ten = "%s mười";
    static final String ten_2 = "%1$s %2$s mươi";
    static final String hundred = "%s trăm";
    static final String khong_tram_muoi = "mười";
    static final String khong_tram_muoi_2 = "%s mươi";
    static final String khong_tram_muoi_3 = "%1$s %2$s";
    static final String muoi_lam = "mươi lăm";
    static final String muoi_lam_2 = "mười lăm";
    static final String muoi_mot = "mươi mốt";
    static final String linh = "%1$s linh %2$s";

    public Locale currentLocale;
    /**
     * Falls back to the device default only while currentLocale is null, so assigning
     * currentLocale before any output call changes how the amount is parsed and which speller
     * toString picks.
     */
    Locale getLocale(){
        if (currentLocale == null){
            currentLocale = Locale.getDefault();
        }
        return currentLocale;
    }
    String number;
    Context context;
    /**
     * The amount is kept as raw text and is parsed again on each call to toNumber or toString.
     */
    public Currency(Context ctx, String number){
        this.context = ctx;
        this.number = number;
    }
    public String toNumber(){
        String n = "";
        try {
            // Any parse or format failure is swallowed, so toNumber returns an empty string rather
            // than throwing.
            Double d = Double.parseDouble(VVCommon.moneyFromLocaledString(this.number, getLocale()));
            n = VVCommon.formatMoney(d,getLocale());

        }catch (Exception e){

        }
        return  n;
    }

    /**
     * Takes plain digits and consumes them three at a time from the right, so each new group's
     * words are placed in front of the words already built, with count choosing the scale word.
     * For "1234" the group "234" is read first, then "1" is put in front with place(2), giving
     * "one thousand and two hundred and thirty four". mynumber must be non-empty: with no digits
     * valueString stays empty and the final substring throws.
     */
    public String formatCurrencyE(String mynumber){
        String valueString="";
        int count=1;
        while(mynumber.length()!=0)
        {
            if(mynumber.length()>3)
            {
                String last3 = mynumber.substring(mynumber.length()-3, mynumber.length());
                // A group such as "045" drops its leading zero so getHundreds reads it as the
                // two-digit "45".
                if(last3.substring(0,1).equals("0") && (!last3.substring(1,2).equals("0")))
                {
                    valueString ="and "+getHundreds(last3.substring(1,3)) +" "+place(count) + " "+valueString;
                }
                else if(!last3.equals("000"))
                {
                    // an all-zero group adds nothing and keeps the lower groups
                    valueString ="and "+getHundreds(last3) +" "+place(count) + " "+valueString;
                }
                // Removes the group just read, so the loop ends once three digits or fewer remain
                // and the else branch runs.
                mynumber= mynumber.substring(0, mynumber.length()-3);
            }
            else
            {
                // The leftmost group of one to three digits gets no "and" prefix.
                valueString =getHundreds(mynumber) +" "+place(count) + " "+valueString;

                mynumber= "";
            }
            count++;
        }
        // Drops the last character, the space appended after the scale word.
        return valueString.substring(0, valueString.length()-1);
    }
    /**
     * Scale words for group counts 1 to 5; any higher count gets an empty word, so such a group is
     * read with no scale.
     */
    String place(int n){
        String vt = "";
        switch (n) {
            case 1:
                vt="";
                break;
            case 2:
                vt = "thousand";
                break;
            case 3:
                vt = "million";
                break;
            case 4:
                vt = "billion";
                break;
            case 5:
                vt= "trillion";
                break;
        }
        return vt;
    }
    String getHundreds(String mynumber)
    {

        String valueString="";
        // Works on the numeric value, so leading zeros are ignored: "007" and "7" both reach
        // getDigit.
        int n = Integer.parseInt(mynumber);
        if(n==0)
            return "";
        // Values up to 10 are whole words; 11 to 99 go to getTens, and only three-digit values
        // reach the hundreds logic below.
        if(n<=10)
        {
            return getDigit(mynumber);
        }
        else if(n <100 && n>10)
        {
            return  getTens(mynumber);
        }

        // From here mynumber must hold exactly three characters, because the tens and units digits
        // are taken by position.
        String h =getDigit(mynumber.substring(0,1)) + " hundred";

        String u_t = mynumber.substring(1,2);
        String b_t = mynumber.substring(2,3);

        if(!u_t.equals("0"))
        {

            valueString = h+" and "+ getTens(mynumber.substring(1,3));

        }
        else if(u_t.equals("0") && !b_t.equals("0"))
        {
            // A zero tens digit with a non-zero unit gives, for example, "three hundred and five"
            // for "305".
            valueString = h+" and "+getDigit(b_t);

        }
        else
            valueString =""+h;

        return valueString;
    }
    /**
     * Expects exactly two digits. A leading "1" picks a fixed word for 10 to 19; other leading
     * digits join a tens word to getDigit of the second digit, so "47" gives "forty seven".
     */
    String getTens(String mynumber)
    {
        String valueString="";
        if(mynumber.substring(0,1).equals("1"))
        {
            switch(Integer.parseInt(mynumber))
            {
                case 10:
                    valueString = "ten";
                    break;
                case 11:
                    valueString = "eleven";
                    break;
                case 12:
                    valueString = "twelve";
                    break;
                case 13:
                    valueString = "thirteen";
                    break;
                case 14:
                    valueString = "fourteen";
                    break;
                case 15:
                    valueString = "fifteen";
                    break;
                case 16:
                    valueString = "sixteen";
                    break;
                case 17:
                    valueString = "seventeen";
                    break;
                case 18:
                    valueString = "eighteen";
                    break;
                case 19:
                    valueString = "nineteen";
                    break;

            }

        }
        else
        {
            switch(Integer.parseInt(mynumber.substring(0,1)))
            {

                case 2:
                    valueString="twenty" +" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 3:
                    valueString="thirty" +" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 4:
                    valueString="forty" +" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 5:
                    valueString="fifty"+" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 6:
                    valueString="sixty"+" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 7:
                    valueString="seventy"+" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 8:
                    valueString="eighty"+" "+ getDigit(mynumber.substring(1,2));
                    break;
                case 9:
                    valueString="ninety"+" "+ getDigit(mynumber.substring(1,2));
                    break;
            }
        }

        return valueString;
    }
    /**
     * Maps 1 to 10 to English words; any other value, including 0, gives an empty string, which is
     * how zero digits drop out.
     */
    public String getDigit(String mynumber)
    {
        String valueString="";
        switch(Integer.parseInt(mynumber))
        {
            case 1:
                valueString="one";
                break;
            case 2:
                valueString="two";
                break;
            case 3:
                valueString="three";
                break;
            case 4:
                valueString="four";
                break;
            case 5:
                valueString="five";
                break;
            case 6:
                valueString="six";
                break;
            case 7:
                valueString="seven";
                break;
            case 8:
                valueString="eight";
                break;
            case 9:
                valueString="nine";
                break;
            case 10:
                valueString="ten";
                break;
        }

        return valueString;
    }


    /**
     * Splits a three-digit string into its hundreds digit and its last two digits; the
     * tens-and-units part goes through getChuc only when it is above 10, otherwise the last digit
     * alone follows a fixed joining literal.
     */
    String getTram(String hangtram)
    {
        String valueString ="";
        String hangtram1 = hangtram.substring(0, 1);
        String hangchuc = hangtram.substring(1, 3);
        if(Integer.parseInt(hangchuc) > 10)
        {
            valueString = getDonVi(hangtram1)+ " tr\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm "+getChuc(hangchuc);

        }
        else
        {
            valueString =getDonVi(hangtram1)+ " tr\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm linh "+getDonVi(hangtram.substring(2,3));
        }

        return valueString;
    }


    /**
     * Reads the first two characters as tens and units digits, each through getDonVi, joined by a
     * fixed literal.
     */
    String getChuc(String hangtram)
    {

        String hangchuc = hangtram.substring(0, 1);
        String hangdonvi = hangtram.substring(1, 2);

        return getDonVi(hangchuc) + " m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdi " + getDonVi(hangdonvi);

    }


    /**
     * Maps the integer value of a digit string from 1 to 10 to a word; other values give an empty
     * string.
     */
    public   String getDonVi(String sohangDonVi)
    {
        String donvi ="";
        switch(Integer.parseInt(sohangDonVi))
        {
            case 1: donvi= "m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdt"; break;
            case 2: donvi= "hai"; break;
            case 3: donvi= "ba"; break;
            case 4: donvi= "b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdn"; break;
            case 5: donvi= "n\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm"; break;
            case 6: donvi= "s\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdu"; break;
            case 7: donvi= "b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdy"; break;
            case 8: donvi= "t\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm"; break;
            case 9: donvi= "ch\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdn"; break;
            case 10: donvi= "m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdi"; break;
        }
        return donvi;
    }
    /**
     * Inserts a comma before every three-digit group counted from the right. chia = length % 3 is
     * the size of the leftmost short group, so "1234567" (chia 1) gets commas before indices 1 and
     * 4 and becomes "1,234,567".
     */
    public  String getCurrencyFomat(String self) {
        int chia = self.length() % 3;
        boolean first = true;
        String ret = "";
        for (int i = 0; i < self.length(); i++) {
            if (i != 0) {

                // Places the first comma after the short leading group; when chia is 0 there is no
                // short group, and the branch below adds every comma, so "123456" becomes
                // "123,456".
                if (i == chia && first) {
                    ret = String.format("%s%s", ret, ",");
                    first = false;
                } // dau ngan cach ben trai
                else if (i % 3 == chia && i != self.length() - 1 && (!first || chia == 0)) {
                    ret = String.format("%s%s", ret, ",");
                } //dau ngan cach ben phai


            }
            ret = String.format("%s%c", ret, self.charAt(i));
        }

        return ret;
    }
    public String numberString(int n){
        // Only the last decimal digit of n picks the word.
        return numberString[n % 10];
    }

    /**
     * Reads number % 1000 as hundreds, tens and units digits and chooses a pattern from which of
     * them are zero. 215 gives "hai trăm mười năm", 205 takes the linh form "hai trăm linh năm",
     * and 0 gives "".
     */
    public String readNumber(int number, boolean hasThousand){
        String result;
        int hundred = (number % 1000);
        int ten = hundred % 100;
        int unit = ten % 10;
        hundred /= 100;
        ten /= 10;
        if (hundred != 0){
            String tram = String.format(Currency.hundred, numberString(hundred));
            if (ten != 0){
                String muoi;
                // A tens digit of 1 uses the "mười" form; other tens digits use "<digit> mươi".
                if (ten == 1){
                    muoi = String.format(Currency.ten, tram);
                } else {
                    muoi = String.format(Currency.ten_2, tram, numberString(ten));
                }
                if (unit != 0){
                    muoi = String.format("%s %s", muoi, numberString(unit));
                }
                result = muoi;
            } else if (unit != 0) {
                result = String.format(linh, tram, numberString(unit));
            } else {
                result = tram;
            }
        } else {
            // With no hundreds digit, the tens part may be empty, which leaves a leading space
            // before the unit; the trim at the end removes it, so 5 gives "năm".
            String tram;
            if (ten != 0){
                if (ten == 1){
                    tram = Currency.khong_tram_muoi;
                } else{
                    tram = String.format(Currency.khong_tram_muoi_2, numberString(ten));
                }
            } else {
                tram = "";
            }
            if (unit != 0) {
                tram = String.format(Currency.khong_tram_muoi_3, tram, numberString(unit));
            }
            result = tram;
        }
        return result.trim();
    }
    /**
     * Returns "" for empty input and null when the text cannot be parsed in the current locale.
     * The parsed value is reformatted with US grouping and split at commas, so each piece is one
     * group, most significant first.
     */
    public String formatCurrencyV(String mynumber){
        if (mynumber.equals("")) return"";
        String[] thousand_million = Currency.thousand_million;
        Number input = null;
        Locale localeLanguage = getLocale();
        try {
            input = VVCommon.localedStringToNumber(mynumber, localeLanguage);
        } catch (ParseException e) {
            return  null;
        }
        String[] numbers = VVCommon.formatMoney(input.doubleValue(), Locale.US).split(",");

        String valueString="";
        for(int n = 0; n < numbers.length; n++)
        {
            // The scale word is chosen by a group's distance from the end, so with more groups
            // than thousand_million has entries, the loop stops before reading anything.
            if (n > thousand_million.length -1 || numbers.length - n > thousand_million.length) {
                System.out.println("break");
                break;
            }
            // Zero groups give an empty reading and are skipped with their scale word, so
            // 1,250,000 reads as "một triệu hai trăm năm mươi nghìn" and "000" adds nothing.
            String nn = readNumber(Integer.valueOf(numbers[n]), n != 0);
            if(nn.equals("")){
                continue;
            }
            valueString = String.format("%s %s %s ",valueString, nn, thousand_million[numbers.length - n - 1]);
        }
        // Appends the unit to the joined groups, then three replaceAll passes turn fixed patterns
        // into "mươi mốt", "mươi lăm" and "mười lăm".
        String finalResult = String.format(unit_currency, valueString).replaceAll("m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdi m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdt", "mươi mốt").replaceAll("m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdi n\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm", "mươi lăm").replaceAll("m\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd?i n\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdm", "mười lăm").trim();
        // finalResult is never empty here, because the unit text is always present, so taking the
        // first character is safe.
        String firstLetter = finalResult.substring(0, 1);

        // Make a String that contains the remaining letters
        String remainingLetters = finalResult.substring(1);

        // Join the objects using the plus sign
        String capitalizeWord = firstLetter.toUpperCase() + remainingLetters;
        return capitalizeWord;
    }
    /**
     * Chooses the speller by locale language. For non-Vietnamese locales the parsed number is cut
     * to a long before spelling, so any fraction is dropped.
     */
    @Override
    public String toString() {
        Number input;
        String n = "";
        if (getLocale().getLanguage().equals("vi")){
            return formatCurrencyV(this.number);
        }
        try {
            input = VVCommon.localedStringToNumber(number, getLocale());
            n = n + input.longValue();
        } catch (ParseException e) {
            // A parse failure here prints the trace and yields "" rather than propagating.
            e.printStackTrace();
            return "";
        }
        String result = formatCurrencyE(n);
        // Only results longer than one character are capitalized. An amount of 0 spells as a lone
        // space, which is returned unchanged.
        if (result != null && result.length() > 1) {
            String tenAngia = result;
            String firstLetter = tenAngia.substring(0, 1);

            // Make a String that contains the remaining letters
            String remainingLetters = tenAngia.substring(1);

            // Join the objects using the plus sign
            tenAngia = firstLetter.toUpperCase() + remainingLetters;
            return tenAngia;
        }else {
            return result;
        }
    }
    /**
     * Parses plain digits as a long and regroups them with US commas, so "1234567" becomes
     * "1,234,567". Text that does not parse as a long gives "".
     */
    public static String currencyFormattedOf(String number){
        // decimal
        DecimalFormat df = new DecimalFormat("###,###,###,###,###,###");
        // decimal symbolic
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat
                .getInstance(Locale.US);
        decimalFormat.applyPattern("###,###,###,###,###,###");
        long i = 0;
        try {
            i = Long.parseLong(number);
            number = decimalFormat.format(i);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
        return number;
    }
}

/*
 * Walks a start-to-end span in consecutive day, month, year or quarter ranges. The constructor
 * copies the bounds and parks the current range at the start. Each next() call turns the previous
 * range end into the new range start, cuts it to the step's boundary and moves the end forward,
 * returning true while the new start is before the overall end. Callers must call next() before
 * reading getRangeStart(), getRangeEnd() or getXlabel(), since all three read the range built by
 * that call. The step type chosen at construction drives both the range arithmetic and the label
 * format.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

@SuppressWarnings("deprecation")
public class TimeRange {
    public final static int STEP_DAY = 1;

    public final static int STEP_MONTH = 2;

    public final static int STEP_YEAR = 3;

    public final static int STEP_QUARTER = 4;

    /**
     * Private copies of the overall bounds, built from millisecond values so later changes to the
     * caller's objects do not move the span.
     */
    private CMyDateTime mStartDate, mEndDate;

    /**
     * Both equal the overall start until the first next(); after that, the end of one range
     * becomes the start of the next.
     */
    private CMyDateTime mCurrRangeStartDate, mCurrRangeEndDate;

    /**
     * Holds one of the STEP_ constants. Any other value matches no case in countRangeTime, so the
     * start is reset to the unchanged end and next() keeps giving the same result.
     */
    private int mStepType;

    public TimeRange(CMyDateTime dateTimeStart, CMyDateTime dateTimeEnd,int stepType)
    {
        mStartDate = new CMyDateTime(dateTimeStart.getTimeInMillis());
        mEndDate = new CMyDateTime(dateTimeEnd.getTimeInMillis());
        mStepType = stepType;

        mCurrRangeStartDate = (CMyDateTime)mStartDate.clone();
        // The end starts equal to the start so the first countRangeTime call copies it into the
        // range start and builds the first range from the overall start.
        mCurrRangeEndDate = (CMyDateTime)mStartDate.clone();
    }

    public boolean next() throws CMyException {
    	countRangeTime();
        // The check uses the new range start, so the last range may reach past mEndDate. For
        // example, with quarters and an end of 2020-05-15, the range from 2020-04-01 is still
        // returned even though its end, 2020-07-01, is later.
        return (mCurrRangeStartDate.compareTo(mEndDate) < 0) ;
    }

    private void countRangeTime() throws CMyException {
        // Clone rather than share: the end object is mutated below, and sharing it would move the
        // range start too.
        mCurrRangeStartDate = (CMyDateTime)mCurrRangeEndDate.clone();

        String strStartTime = "";
        String strNewDate = "";

        switch (mStepType)
        {
            case STEP_DAY:
                // Formats with a date-only pattern and parses the text back, cutting the start
                // down to the day boundary.
                strStartTime = mCurrRangeStartDate.getDateTimeAsString("yyyy-MM-dd");
                mCurrRangeStartDate.setDateTimeWithString(strStartTime);
                // The end moves forward through dateAdd and is then cut to the same pattern, so
                // consecutive ranges line up on day boundaries.
                mCurrRangeEndDate.dateAdd(3,1);
                strNewDate = mCurrRangeEndDate.getDateTimeAsString("yyyy-MM-dd");
                mCurrRangeEndDate.setDateTimeWithString(strNewDate);
                break;
            case STEP_MONTH:
                // Keeping only year and month drops the start to its month boundary; the year case
                // below does the same with the year alone.
                strStartTime = mCurrRangeStartDate.getDateTimeAsString("yyyy-MM");
                mCurrRangeStartDate.setDateTimeWithString(strStartTime);
                mCurrRangeEndDate.dateAdd(2,1);
                strNewDate = mCurrRangeEndDate.getDateTimeAsString("yyyy-MM");
                mCurrRangeEndDate.setDateTimeWithString(strNewDate);
                break;
            case STEP_YEAR:
                strStartTime = mCurrRangeStartDate.getDateTimeAsString("yyyy");
                mCurrRangeStartDate.setDateTimeWithString(strStartTime);
                mCurrRangeEndDate.dateAdd(1,1);
                strNewDate = mCurrRangeEndDate.getDateTimeAsString("yyyy");
                mCurrRangeEndDate.setDateTimeWithString(strNewDate);
                break;
            case STEP_QUARTER:
                mCurrRangeStartDate.setDateTimeFormat("yyyy-MM-01");

                // The ladder below treats the month as 1 to 12 and maps it to the first month of
                // its quarter.
                int month = mCurrRangeStartDate.getMonth();

                int startYear = mCurrRangeStartDate.getYear();
                int endYear = startYear;
                String strStartDate = "";
                String strEndDate = "";

                // Q4 ends on January 1 of the following year, hence the extra endYear step; month
                // 11 of 2020 gives 2020-10-01 to 2021-01-01.
                if (month >= 10) {
                    strStartDate = "10";
                    strEndDate = "01";
                    endYear += 1;
                } else if (month >= 7) {
                    strStartDate = "07";
                    strEndDate = "10";
                } else if (month >= 4) {
                    strStartDate = "04";
                    strEndDate = "07";
                } else if (month >= 1) {
                    strStartDate = "01";
                    strEndDate = "04";
                }

                mCurrRangeStartDate.setDateTimeWithString(mCurrRangeStartDate.getYear() + "-" + strStartDate + "-01");
                // The end is rebuilt from the quarter table rather than advanced, and because the
                // next call starts from this end, the following range is the next quarter.
                mCurrRangeEndDate.setDateTimeWithString(endYear + "-" + strEndDate + "-01");

                break;
        }
    }

    /**
     * Label for the current range's start, in the step's format and wrapped in double quotes.
     */
    public String getXlabel() throws CMyException {
        return getLabelByStep(mCurrRangeStartDate);
    }

    private String getLabelByStep(CMyDateTime date) throws CMyException {
        int year = 0;
        int month = 0;
        int day = 0;

        String result = "";

        switch (mStepType) {
            case STEP_DAY:
                day = date.getDay();
                month = date.getMonth();

                // Only the first day of a month shows more than the day number: January 1 gets the
                // full date, other month starts get MM-dd. For example, 2020-03-01 gives 03-01 and
                // 2020-03-05 gives 5.
                if (day == 1) {
                    if (month ==1) {
                        result = date.getDateTimeAsString("yyyy-MM-dd");
                    } else {
                        result = date.getDateTimeAsString("MM-dd");
                    }
                } else {
                    result = String.valueOf(day);
                }

                break;
            case STEP_MONTH:
                month = date.getMonth();
                // January carries the year, as in 2020-01; other months show only their number, as
                // in 3.
                if(month == 1) {
                    result = date.getDateTimeAsString("yyyy-MM");
                } else {
                    result = String.valueOf(month);
                }
                break;
            case STEP_YEAR:
                year = date.getYear();
                result = String.valueOf(year);
                break;
            case STEP_QUARTER:
                month = date.getMonth();
                year = date.getYear();

                // Only Q1 carries the year, as in 2020 Q1 followed by Q2. A start outside months
                // 1, 4, 7 and 10 would leave the label empty, which the quarter alignment in
                // countRangeTime prevents.
                if (month == 1) {
                    result = year + " Q1";
                } else if (month == 4) {
                    result = "Q2";
                } else if (month == 7) {
                    result = "Q3";
                } else if (month == 10) {
                    result = "Q4";
                }

                break;
        }

        // A char plus a String concatenates as text, so the result is the label enclosed in double
        // quotes.
        return '"'+result + '"';
    }

    public CMyDateTime getRangeStart() {
        return mCurrRangeStartDate;
    }

    /**
     * Returns the live object, and next() clones it into the next range start, so changing it
     * moves where the next range begins.
     */
    public CMyDateTime getRangeEnd() {
        return mCurrRangeEndDate;
    }
}

/*
 * Registers a GraphQL scalar named Date as a Spring bean, mapping java.util.Date to and from text.
 * Output always uses the year-month-day hour:minute:second pattern. Input accepts either a
 * ten-character date or the full date-time, whether it arrives as a variable value or as a literal
 * in the query text. The strings "null" and empty both become a null Date.
 */
package com.norvalio.main.graphql.scalar;

import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.GraphQLScalarType;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DateScalarType {


    /**
     * Shared by every serialize call. SimpleDateFormat keeps mutable state and is not thread-safe,
     * so each use locks on this instance.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    @Bean
    public GraphQLScalarType dateScalar() {

        return GraphQLScalarType.newScalar().name("Date").description("DateTime value").coercing(new Coercing<Date, String>() {

            @Override
            public String serialize(Object input) {
                Date date  = (Date) input;
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.format(date);
                }
            }


            @Override
            public Date parseValue(Object input) {

                String strdate = input.toString();
                // The comparison ignores case, so "NULL" or "Null" also give null.
                if(strdate.equalsIgnoreCase("null")||strdate.equalsIgnoreCase(""))
                {
                    return null;
                }
                try {
                    // Length alone picks the pattern. A ten-character yyyy-MM-dd value parses as
                    // midnight of that day. Any other length is tried against the full pattern. A
                    // new formatter is built on each call, so no lock is needed here.
                    if(strdate.length() == 10){
                        return new SimpleDateFormat("yyyy-MM-dd").parse(strdate);
                    }else{
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strdate);
                    }
                } catch (Exception e) {
                    // A failed parse is reported as a coercion error.
                    throw new CoercingParseValueException("Invalid date value: " + strdate, e);
                }
            }

            @Override
            public Date parseLiteral(Object input) {

                // The cast assumes the literal is a string value. After that, the rules match
                // parseValue: "null" or empty gives null, and length picks the pattern.
                String strdate   = ((StringValue) input).getValue();
                if(strdate.equalsIgnoreCase("null")||strdate.equalsIgnoreCase(""))
                {
                    return null;
                }

                try {
                    if(strdate.length() == 10){
                        return new SimpleDateFormat("yyyy-MM-dd").parse(strdate);
                    }else{
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strdate);
                    }
                } catch (Exception e) {
                    // The error carries the rejected text, so the query author sees which literal
                    // failed.
                    throw new CoercingParseLiteralException("Invalid date literal: " + strdate, e);
                }
            }

        }).build();
    }

}

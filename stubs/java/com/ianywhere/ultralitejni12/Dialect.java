/*
 * Replacement of the embedded database runtime: puts the app's SQL in a form H2 (MSSQLServer
 * mode) takes. H2 lacks CONVERT(type, value, style), DATEFORMAT(date, format) and the
 * "alter database schema from file" statement; the owner prefix SRadmin. names the same tables
 * as the bare names.
 */
package com.ianywhere.ultralitejni12;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dialect {
    private static final Pattern OWNER = Pattern.compile("(?i)\\bSRadmin\\.");
    private static final Pattern SCHEMA_FILE =
            Pattern.compile("(?is)\\s*alter\\s+database\\s+schema\\s+from\\s+file\\s+'([^']*)'\\s*;?\\s*");
    private static final Pattern CALL = Pattern.compile("(?i)\\b(convert|dateformat)\\s*\\(");

    static String translate(String sql) {
        Matcher schema = SCHEMA_FILE.matcher(sql);
        if (schema.matches()) {
            // the schema file creates only what is missing, so it may run again
            return "RUNSCRIPT FROM '" + schema.group(1) + "' CHARSET 'UTF-8'";
        }
        return calls(OWNER.matcher(sql).replaceAll(""));
    }

    private static String calls(String sql) {
        Matcher m = CALL.matcher(sql);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (m.find(from)) {
            List<String> args = new ArrayList<>();
            int end = arguments(sql, m.end(), args);
            out.append(sql, from, m.start()).append(call(m.group(1).toLowerCase(Locale.ROOT), args, sql.substring(m.start(), end)));
            from = end;
        }
        return out.append(sql.substring(from)).toString();
    }

    /** Splits the top-level arguments after an opening parenthesis; returns the index after ')'. */
    private static int arguments(String sql, int start, List<String> args) {
        int depth = 0;
        boolean quoted = false;
        int argStart = start;
        for (int i = start; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') quoted = !quoted;
            if (quoted) continue;
            if (ch == '(') depth++;
            else if (ch == ')' && depth-- == 0) {
                args.add(sql.substring(argStart, i).trim());
                return i + 1;
            } else if (ch == ',' && depth == 0) {
                args.add(sql.substring(argStart, i).trim());
                argStart = i + 1;
            }
        }
        throw new IllegalArgumentException("Unbalanced parentheses in " + sql);
    }

    private static String call(String name, List<String> args, String original) {
        if (name.equals("dateformat") && args.size() == 2 && args.get(1).equals("'d'")) {
            // day of the week as one digit, 0 = Sunday to 6 = Saturday
            return "MOD(ISO_DAY_OF_WEEK(" + calls(args.get(0)) + "), 7)";
        }
        if (name.equals("convert") && args.size() == 3 && args.get(2).equals("112")) {
            String type = args.get(0).toUpperCase(Locale.ROOT);
            String value = calls(args.get(1));
            if (type.contains("CHAR")) {
                return "FORMATDATETIME(" + value + ", 'yyyyMMdd')";
            }
            String target = type.equals("DATE") ? "DATE" : "TIMESTAMP";
            if (value.startsWith("FORMATDATETIME(")) {
                return "CAST(PARSEDATETIME(" + value + ", 'yyyyMMdd') AS " + target + ")";
            }
            return "CAST(CAST(" + value + " AS DATE) AS " + target + ")";
        }
        return original.substring(0, original.indexOf('(') + 1) + calls(original.substring(original.indexOf('(') + 1));
    }
}

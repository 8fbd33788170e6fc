/*
 * Converts selected SQL into Java source through the first enabled code-assist template, for the
 * convert-code handler under the makeCodeToClipboard preference. The SQL may first be case-masked
 * according to the characterStyle preference. Its double quotes are then escaped and it is split
 * into lines that fill the template's ${SqlText} and ${SqlTextNext} placeholders.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;

/**
 * Appends code to clipboard as java code.
 *
 */
public class SqlToJavaAction extends ConvertCodeAction {

    public SqlToJavaAction() {
        super("makeCodeToClipboard");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String convert(String text) {
        return new CodeAssistFormatter(text).format();
    }

    /**
     * Formating SQL code for java code
     */
    static class CodeAssistFormatter {

        private static final String SQL_TEXT = "${SqlText}";

        private static final String SQL_TEXT_NEXT = "${SqlTextNext}";

        private final String sql;

        public CodeAssistFormatter(String sql) {
            this.sql = sql;
        }

        /**
         * Format
         * @return format text
         */
        public String format() {
            final String charactersStyle = ToadextEditorsPlugin.getDefault().getPreferenceStore().getString("characterStyle");
            String sql = this.sql;
            // Only the values uppercase and lowercase change the text; any other style leaves it
            // as selected.
            if (charactersStyle.equals("uppercase")) {
                sql = Str.mask(sql, Str.MASK_TO_UPPERCASE);
            } else if (charactersStyle.equals("lowercase")) {
                sql = Str.mask(sql, Str.MASK_TO_LOWERCASE);
            }
            return sqlToJava(sql, getTemplate());
        }

        private Template getTemplate() {
            Template result = null;
            // The store's order decides: the first enabled template wins, and null is returned
            // when none is enabled.
            TemplatePersistenceData[] datas = ToadextEditorsPlugin.getDefault().getCodeAssistTemplateStore().getTemplateData(true);
            for (TemplatePersistenceData data : datas) {
                if (data.isEnabled()) {
                    result = data.getTemplate();
                    break;
                }
            }
            return result;
        }

        private String escapeQuotes(String str) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                // Each double quote gets a backslash in front, so a quote in the SQL stays inside
                // the Java string literal.
                if (ch == '"') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        private String sqlToJava(String str, Template template) {
            str = Str.rtrim(escapeQuotes(str.trim()), "\n\r \t");
            // A run of CR and LF characters counts as one break, so blank lines vanish from both
            // the SQL and the template.
            String[] vals = str.split("[\n\r]+");
            String pattern = Str.rtrim(template.getPattern().trim(), "\n\r \t");
            String[] lines = pattern.split("[\n\r]+");
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                // A template line holding ${SqlTextNext} is emitted once per SQL line after the
                // first, while other lines get ${SqlText} replaced by the first line. For example,
                // the line "${SqlTextNext} " + with SQL lines select *, from t and where x yields
                // "from t " + and then "where x ".
                if (line.contains(SQL_TEXT_NEXT)) {
                    for (int i = 1; i < vals.length; i++) {
                        String resultLine = line.replace(SQL_TEXT_NEXT, vals[i]);
                        // On the final SQL line a trailing + is cut off and no newline is written,
                        // which ends the concatenation.
                        if (vals.length == i + 1 && line.endsWith("+")) {
                            sb.append(resultLine, 0, resultLine.length() - 1);
                        } else {
                            sb.append(resultLine + '\n');
                        }
                    }
                } else {
                    String resultLine = line.replace(SQL_TEXT, vals[0]);
                    sb.append(resultLine + '\n');
                }
            }
            return sb.toString();
        }
    }
}

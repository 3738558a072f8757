package com.seldetra.fusion.rest.ui;

import com.fenvenex.utilities.parser.json.JsonParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * Средства преобразования ответов Fusion в читаемый вид.
 *
 * <p><b>{@link #pretty(String) pretty}</b> — расставляет переносы и отступы в JSON;
 * текст, не похожий на JSON, возвращается как есть.<br>
 * <b>{@link #asTable(String) asTable}</b> — достаёт строки ответа в таблицу
 * для просмотра.</p>
 */
final class Json {

    private Json() { }

    /**
     * JSON с переносами строк и отступами.
     *
     * <p>Работает посимвольно, без разбора: содержимое строк не трогается,
     * пробелы вне строк отбрасываются, после скобок и запятых ставится перенос.</p>
     */
    static String pretty(String json) {
        // Null or blank input gives an empty string, not the input itself.
        if (json == null || json.isBlank()) {
            return "";
        }
        String s = json.trim();
        // The check uses the trimmed text, but the untrimmed original is what gets returned.
        if (!s.startsWith("{") && !s.startsWith("[")) {
            // Не JSON — показываем как есть.
            return json;
        }

        StringBuilder out = new StringBuilder(s.length() + 256);
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (escaped) {
                // Символ после \ копируется как есть: экранированная кавычка
                // строку не закрывает.
                out.append(c);
                escaped = false;
                continue;
            }
            // A backslash counts as an escape only inside a string. Outside one it falls to the
            // default branch and is copied.
            if (c == '\\' && inString) {
                out.append(c);
                escaped = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                out.append(c);
                continue;
            }
            if (inString) {
                // содержимое строки копируется как есть
                out.append(c);
                continue;
            }

            // For example, {"a":[1,2]} becomes "{", then "  "a": [", then "    1,", then "    2",
            // then "  ]", then "}", each on its own line, with two spaces per level.
            switch (c) {
                case '{':
                case '[':
                    out.append(c);
                    depth++;
                    newline(out, depth);
                    break;
                case '}':
                case ']':
                    // Depth drops before the newline so the closing bracket lines up with the line
                    // that opened it.
                    depth--;
                    newline(out, depth);
                    out.append(c);
                    break;
                case ',':
                    out.append(c);
                    newline(out, depth);
                    break;
                case ':':
                    out.append(": ");
                    break;
                default:
                    // Исходные пробелы вне строк отбрасываются.
                    if (!Character.isWhitespace(c)) {
                        out.append(c);
                    }
                    break;
            }
        }
        return out.toString();
    }

    private static void newline(StringBuilder out, int depth) {
        out.append('\n');
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
    }

    /**
     * Достаёт строки ответа в нередактируемую таблицу, или пустую модель,
     * если строк нет или разбор не удался.
     */
    static DefaultTableModel asTable(String json) {
        if (json == null || json.isBlank()) {
            return new DefaultTableModel();
        }
        try {
            // Any Throwable from parsing or building, not only exceptions, ends in the empty model
            // returned by the catch.
            JsonParserEngine parser = new JsonParserEngine(1);
            parser.parse(json);

            // The table "items" is preferred. Otherwise the first table in the parser's map order
            // whose name does not end in "_links" is used.
            absTable table = parser.getTables().get("items");
            if (table == null) {
                // Нет таблицы "items" — берём первую, которая не из "_links".
                for (Object o : parser.getTables().entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    String name = (String) e.getKey();
                    if (!name.endsWith("_links")) {
                        table = (absTable) e.getValue();
                        break;
                    }
                }
            }
            if (table == null || table.getRows().isEmpty()) {
                return new DefaultTableModel();
            }

            // Колонки — объединение ключей всех строк в порядке появления.
            List<String> columns = new ArrayList<>();
            for (absRow row : table.getRows()) {
                for (String key : row.keySet()) {
                    // RI_RECORD_ID and RI_PARENT_ID are always dropped, and each other key is
                    // added once, at its first appearance.
                    if (!isNoise(key) && !columns.contains(key)) {
                        columns.add(key);
                    }
                }
            }

            // Cells are read-only because the table only displays the response.
            DefaultTableModel model = new DefaultTableModel(columns.toArray(new Object[0]), 0) {
                @Override public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            for (absRow row : table.getRows()) {
                // Every row gets a value for every column, looked up by name, so rows with fewer
                // keys still line up with the header.
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    values[i] = row.get(columns.get(i));
                }
                model.addRow(values);
            }
            return model;
        } catch (Throwable t) {
            // Таблицу построить не удалось — показываем пустую.
            return new DefaultTableModel();
        }
    }

    /**
     * Служебные колонки разбора, которые в таблицу результатов не попадают.
     */
    private static boolean isNoise(String key) {
        return "RI_RECORD_ID".equalsIgnoreCase(key) || "RI_PARENT_ID".equalsIgnoreCase(key);
    }
}

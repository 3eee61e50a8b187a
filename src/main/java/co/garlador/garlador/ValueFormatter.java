package co.garlador.garlador;

/** Writes a value into a text line: quoted, or null. */
final class ValueFormatter {
    private ValueFormatter() {
    }

    static void appendValue(StringBuilder sb, String value) {
        if (value == null) {
            sb.append("null");
        } else {
            sb.append('"').append(value.replace("\"", "\\\"")).append('"');
        }
    }
}

// Stand-in for the issue reporter library's generated protocol messages, as plain classes: a
// message keeps its fields in the order they were set, and toByteArray writes them as name and
// value pairs (each a length and UTF-8 bytes), the form parseFrom reads back.
package co.touchlab.appdebug.proto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the API shape of the generated protobuf classes is kept: toByteArray writes its own name
 * and value form, not the protobuf wire format, so only parseFrom here can read it back.
 */
public final class Appdebug {
    private Appdebug() {
    }

    public enum Mode {
        DEFAULT, VERBOSE
    }

    abstract static class Message {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final List<IssueParam> issueParams = new ArrayList<IssueParam>();

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    write(out, field.getKey());
                    write(out, field.getValue());
                }
                for (IssueParam param : issueParams) {
                    write(out, "issueParam." + param.fields.get("name"));
                    write(out, param.fields.get("value"));
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void write(DataOutputStream out, String text) throws IOException {
            byte[] data = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);
            out.write(data);
        }

        static Map<String, String> read(InputStream in) throws IOException {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            DataInputStream data = new DataInputStream(in);
            while (true) {
                String name;
                try {
                    name = readText(data);
                } catch (EOFException end) {
                    return fields;
                }
                fields.put(name, readText(data));
            }
        }

        private static String readText(DataInputStream data) throws IOException {
            byte[] text = new byte[data.readInt()];
            data.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        }
    }

    /**
     * The setters both messages of a report share.
     */
    public abstract static class DeviceBuilder {
        final Message message;

        DeviceBuilder(Message message) {
            this.message = message;
        }

        /**
         * Stores a null value as the text null, whereas generated protobuf string setters throw
         * NullPointerException.
         */
        DeviceBuilder set(String name, Object value) {
            message.fields.put(name, String.valueOf(value));
            return this;
        }

        public DeviceBuilder setPackageName(String value) {
            return set("packageName", value);
        }

        public DeviceBuilder setVersion(int value) {
            return set("version", value);
        }

        public DeviceBuilder setLanguage(String value) {
            return set("language", value);
        }

        public DeviceBuilder setTimeZone(String value) {
            return set("timeZone", value);
        }

        public DeviceBuilder setBuildProduct(String value) {
            return set("buildProduct", value);
        }

        public DeviceBuilder setBuildManu(String value) {
            return set("buildManu", value);
        }

        public DeviceBuilder setBuildVersion(String value) {
            return set("buildVersion", value);
        }

        public DeviceBuilder setBuildSdk(int value) {
            return set("buildSdk", value);
        }

        public DeviceBuilder addIssueParams(IssueParam param) {
            message.issueParams.add(param);
            return this;
        }
    }

    public static final class AppStatusCheckTO extends Message {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends DeviceBuilder {
            Builder() {
                super(new AppStatusCheckTO());
            }

            public AppStatusCheckTO build() {
                // Returns the builder's own mutable message, whereas protobuf's build returns a
                // separate immutable one, so later setters on this builder still change it.
                return (AppStatusCheckTO) message;
            }
        }
    }

    public static final class IssueReportTO extends Message {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends DeviceBuilder {
            Builder() {
                super(new IssueReportTO());
            }

            public Builder setReportId(String value) {
                set("reportId", value);
                return this;
            }

            public Builder setDescription(String value) {
                set("description", value);
                return this;
            }

            public Builder setStackTrace(String value) {
                set("stackTrace", value);
                return this;
            }

            public Builder setStackHash(String value) {
                set("stackHash", value);
                return this;
            }

            public IssueReportTO build() {
                return (IssueReportTO) message;
            }
        }
    }

    public static final class IssueParam extends Message {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final IssueParam param = new IssueParam();

            public Builder setName(String value) {
                param.fields.put("name", value);
                return this;
            }

            public Builder setValue(String value) {
                param.fields.put("value", value);
                return this;
            }

            public IssueParam build() {
                return param;
            }
        }
    }

    public static final class AppStatusCheckReturnTO extends Message {
        public static AppStatusCheckReturnTO parseFrom(InputStream in) throws IOException {
            AppStatusCheckReturnTO message = new AppStatusCheckReturnTO();
            message.fields.putAll(read(in));
            return message;
        }

        public boolean hasMode() {
            return fields.containsKey("mode");
        }

        public Mode getMode() {
            // With no mode field, Mode.valueOf(null) throws NullPointerException here, whereas a
            // protobuf getter gives the field's default value.
            return Mode.valueOf(fields.get("mode"));
        }

        public boolean hasApkDownloadId() {
            return fields.containsKey("apkDownloadId");
        }

        public String getApkDownloadId() {
            return fields.get("apkDownloadId");
        }
    }
}

// Stand-in of the app's backend: the messages between staff and clients (apiPushNotifications.php, the message
// methods of apiUsers.php, the recipients of apiTasks.php), the attachment upload (addImageToNotification.php) and
// the attachments host (message_media/).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class MessagesApi {
    static void register(Backend b) {
        Store s = b.store;

        b.on("apiPushNotifications.php", "getAllEmployeeNotificationsWithFilters", r -> {
            String me = r.p("numFuncionario");
            List<String> types = new ArrayList<>();
            r.json.getAsJsonArray("notificationTypes").forEach(t -> types.add(t.getAsString()));
            JsonObject dates = r.json.has("dates") ? r.json.getAsJsonObject("dates") : null;
            List<JsonObject> rows = new ArrayList<>();
            for (List<JsonObject> conversation : conversations(s, me).values()) {
                JsonObject last = conversation.get(conversation.size() - 1);
                JsonObject state = state(s, key(last), me);
                JsonObject row = message(s, last);
                row.add("fk_idGrupoNotificacoes", last.get("fk_idGrupoNotificacoes"));
                row.add("assunto", subject(s, last));
                row.addProperty("countMensagens", String.valueOf(conversation.size()));
                row.addProperty("type", last.get("type").getAsInt());
                row.addProperty("archived", state.get("archived").getAsInt());
                boolean unread = state.get("unreadMark").getAsInt() == 1;
                for (JsonObject m : conversation) unread |= me.equals(text(m, "numFuncionarioDestino")) && text(m, "statusLeitura").equals("0");
                row.addProperty("statusLeitura", unread ? "0" : "1");
                if (row.get("nomeSocioDestino").isJsonNull()) row.addProperty("nomeSocioDestino", "");
                String day = text(last, "data_registo").substring(0, 10);
                String other = me.equals(text(last, "numFuncionarioRemetente"))
                        ? or(text(last, "numFuncionarioDestino"), text(last, "numSocioDestino")) + " " + or(text(row, "nicknameDestino"), text(row, "nomeSocioDestino"))
                        : or(text(last, "numFuncionarioRemetente"), text(last, "numSocioRemetente")) + " " + or(text(row, "nicknameRemetente"), text(row, "nomeSocioRemetente"));
                String numOrName = r.p("numOrName");
                if (!types.contains(String.valueOf(row.get("type").getAsInt()))
                        || r.p("archived") != null && !r.p("archived").equals(String.valueOf(row.get("archived").getAsInt()))
                        || dates != null && (day.compareTo(dates.get("dataInicio").getAsString()) < 0 || day.compareTo(dates.get("dataFim").getAsString()) > 0)
                        || numOrName != null && !(numOrName.matches("\\d+") ? other.split(" ")[0].equals(numOrName) : other.toLowerCase().contains(numOrName.toLowerCase()))
                        || r.p("subject") != null && !decode(text(row, "assunto")).toLowerCase().contains(r.p("subject").toLowerCase()))
                    continue;
                rows.add(row);
            }
            rows.sort(NEWEST_FIRST);
            int offset = Integer.parseInt(r.p("limitOffset"));
            int size = Integer.parseInt(r.p("limitSize"));
            return Map.of("getAllEmployeeNotificationsWithFilters", rows.subList(Math.min(offset, rows.size()), Math.min(offset + size, rows.size())));
        });
        b.on("apiPushNotifications.php", "setNotificationAsReaded", r -> {
            List<JsonObject> conversation = conversation(s, r);
            if (conversation.isEmpty()) return Map.of("successSetNotificationAsReaded", 0);
            String me = r.p("intervenient");
            JsonObject state = state(s, key(conversation.get(0)), me);
            if (r.p("statusLeitura").equals("1")) {
                for (JsonObject m : conversation) if (me.equals(text(m, "numFuncionarioDestino"))) m.addProperty("statusLeitura", "1");
                state.addProperty("unreadMark", 0);
            } else state.addProperty("unreadMark", 1);
            return Map.of("successSetNotificationAsReaded", 1);
        });
        b.on("apiPushNotifications.php", "updateArchiveStatus", r -> {
            List<JsonObject> conversation = conversation(s, r);
            if (conversation.isEmpty()) return Map.of("successUpdateArchiveStatus", "0");
            state(s, key(conversation.get(0)), r.p("intervenient")).addProperty("archived", Integer.parseInt(r.p("archived")));
            return Map.of("successUpdateArchiveStatus", "1", "message", r.p("archived").equals("1") ? "Conversa arquivada" : "Conversa desarquivada");
        });
        b.on("apiUsers.php", "deleteAllNotificationOfClientOrEmployeeBySubject", r -> {
            String me = r.p("numFuncionario");
            JsonObject one = s.find("messages", "id_funcionarios_mensagens", r.p("id_funcionarios_mensagens"));
            String key = r.p("fk_idFuncionarioMensagensAssunto").equals("0") ? key(one) : "s" + r.p("fk_idFuncionarioMensagensAssunto");
            for (JsonObject m : s.where("messages", m -> key(m).equals(key))) {
                if (me.equals(text(m, "numFuncionarioRemetente"))) m.addProperty("deletedByRemetente", "1");
                if (me.equals(text(m, "numFuncionarioDestino"))) m.addProperty("deletedByDestino", "1");
            }
            return Map.of("successDeleteAllNotificationOfClientOrEmployeeBySubject", "1");
        });
        b.on("apiUsers.php", "getAllNotificationDetails", r -> {
            JsonObject one = s.find("messages", "id_funcionarios_mensagens", r.p("fk_idFuncionarioMensagens"));
            List<JsonObject> thread = one == null ? List.of() : conversations(s, r.employee).getOrDefault(key(one), List.of());
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : thread) rows.add(message(s, m));
            return Map.of("successGetAllNotificationDetails", one == null ? "0" : "1", "getAllNotificationDetails", rows);
        });
        b.on("apiUsers.php", "getAllNotificationDetailsOfEmployeeBySubject", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : conversations(s, r.p("numFuncionario")).getOrDefault("s" + r.p("fk_idFuncionarioMensagensAssunto"), List.of())) {
                JsonObject row = message(s, m);
                row.add("media", m.get("media"));
                row.add("mediaType", m.get("mediaType"));
                rows.add(row);
            }
            return Map.of("successGetAllNotificationDetailsOfEmployeeBySubject", "1", "getAllNotificationDetailsOfEmployeeBySubject", rows);
        });
        b.on("apiUsers.php", "deleteNotificationOfClientOrEmployee", r -> {
            JsonObject m = s.find("messages", "id_funcionarios_mensagens", r.p("id_funcionarios_mensagens"));
            String side = r.p("type");
            if (m == null || !(side.equals("Remetente") || side.equals("Destino")) || !r.p("numFuncionario").equals(text(m, "numFuncionario" + side)))
                return Map.of("successDeleteNotificationOfClientOrEmployee", "0");
            m.addProperty("deletedBy" + side, "1");
            return Map.of("successDeleteNotificationOfClientOrEmployee", "1");
        });
        b.on("apiUsers.php", "sendNotificationToClientOrEmployee", r ->
                send(s, r, r.p("numFuncionarioDestino") != null ? "numFuncionarioDestino" : "numSocioDestino"));
        b.on("apiUsers.php", "sendNotificationToMultipleClients", r -> send(s, r, "numSocioDestino"));
        b.on("apiUsers.php", "getAllEmployeesDataByGym", r -> {
            String gym = s.find("gyms", "descricao", r.p("gymName")).get("idGinasio").getAsString();
            List<Map<String, String>> rows = new ArrayList<>();
            for (JsonObject e : s.where("employees", e -> e.getAsJsonArray("gyms").toString().contains("\"" + gym + "\"")))
                if (!e.get("numFuncionario").getAsString().equals(r.employee))
                    rows.add(Map.of("numFuncionario", e.get("numFuncionario").getAsString(), "nickname", e.get("nickname").getAsString()));
            return Map.of("successGetAllEmployeesDataByGym", "1", "getAllEmployeesDataByGym", rows);
        });
        b.on("apiTasks.php", "getAllClientsOfClientManagerWithAppByGymAndRole", r -> {
            String gym = s.find("gyms", "descricao", r.p("gymName")).get("idGinasio").getAsString();
            List<Map<String, String>> rows = new ArrayList<>();
            // A client manager (role GC) reaches only the clients assigned to them
            for (JsonObject c : s.where("members", c -> text(c, "idGinasio").equals(gym) && text(c, "hasApp").equals("1")
                    && (!r.p("role").equals("GC") || text(c, "numFuncionarioGestor").equals(r.p("numFuncionario")))))
                rows.add(Map.of("numSocio", text(c, "numSocio"), "nome", text(c, "nome")));
            return Map.of("successGetAllClientsOfClientManagerWithAppByGymAndRole", "1", "getAllClientsOfClientManagerWithAppByGymAndRole", rows);
        });
        b.open("aws_sdk/aws-php-sample/addImageToNotification.php", "", r -> {
            JsonObject m = s.find("messages", "id_funcionarios_mensagens", r.query.get("fk_id_funcionarios_mensagens"));
            byte[] file = part(r.body, "anexo");
            if (m == null || file == null) return Map.of("successAddImageToNotification", 0);
            String name = "m" + text(m, "id_funcionarios_mensagens") + "_" + s.table("messageMedia").size();
            JsonObject media = new JsonObject();
            media.addProperty("media", name);
            media.addProperty("content", Base64.getEncoder().encodeToString(file));
            s.table("messageMedia").add(media);
            boolean first = m.get("media").isJsonNull();
            m.addProperty("media", first ? name : text(m, "media") + "," + name);
            m.addProperty("mediaType", first ? r.query.get("mediaType") : text(m, "mediaType") + "," + r.query.get("mediaType"));
            return Map.of("successAddImageToNotification", 1);
        });
        // The attachments host (message_media/<name>.<ext>) and its thumbnails (message_media/Thumb/<name>.jpg): the uploaded file
        b.open("message_media/*", "", r -> {
            JsonObject media = s.find("messageMedia", "media", r.path.replaceAll(".*/|\\.[^.]*$", ""));
            if (media == null) return Map.of("status", 404);
            return Base64.getDecoder().decode(media.get("content").getAsString());
        });
    }

    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator.comparing((JsonObject m) -> text(m, "data_registo"))
            .thenComparing(m -> Integer.parseInt(text(m, "id_funcionarios_mensagens"))).reversed();

    /** A message's conversation: its subject, else its group, else the message alone. */
    private static String key(JsonObject m) {
        if (!m.get("fk_idFuncionarioMensagensAssunto").isJsonNull()) return "s" + text(m, "fk_idFuncionarioMensagensAssunto");
        if (!m.get("fk_idGrupoNotificacoes").isJsonNull()) return "g" + text(m, "fk_idGrupoNotificacoes");
        return "m" + text(m, "id_funcionarios_mensagens");
    }

    /** The conversations that the employee sees (not deleted on their side), each oldest first. */
    private static Map<String, List<JsonObject>> conversations(Store s, String me) {
        List<JsonObject> visible = s.where("messages", m -> me.equals(text(m, "numFuncionarioRemetente")) && text(m, "deletedByRemetente").equals("0")
                || me.equals(text(m, "numFuncionarioDestino")) && text(m, "deletedByDestino").equals("0"));
        visible.sort(NEWEST_FIRST.reversed());
        Map<String, List<JsonObject>> conversations = new LinkedHashMap<>();
        for (JsonObject m : visible) conversations.computeIfAbsent(key(m), k -> new ArrayList<>()).add(m);
        return conversations;
    }

    /** The conversation that a read or archive request names: by subject, group or message. */
    private static List<JsonObject> conversation(Store s, Backend.Req r) {
        String key = !r.p("fk_idFuncionarioMensagensAssunto").equals("null") ? "s" + r.p("fk_idFuncionarioMensagensAssunto")
                : !r.p("fk_idGrupoNotificacoes").equals("0") ? "g" + r.p("fk_idGrupoNotificacoes") : null;
        if (key == null) {
            JsonObject one = s.find("messages", "id_funcionarios_mensagens", r.p("id_funcionarios_mensagens"));
            if (one == null) return List.of();
            key = key(one);
        }
        String k = key;
        return s.where("messages", m -> key(m).equals(k));
    }

    /** The employee's own flags on a conversation (archived, marked unread). */
    private static JsonObject state(Store s, String conversation, String me) {
        for (JsonObject st : s.where("messageStates", "conversation", conversation))
            if (text(st, "intervenient").equals(me)) return st;
        JsonObject st = new JsonObject();
        st.addProperty("conversation", conversation);
        st.addProperty("intervenient", me);
        st.addProperty("intervenientType", 2);
        st.addProperty("archived", 0);
        st.addProperty("unreadMark", 0);
        s.table("messageStates").add(st);
        return st;
    }

    /** A message as the app reads it, with the names of its parties. */
    private static JsonObject message(Store s, JsonObject m) {
        JsonObject row = new JsonObject();
        for (String k : List.of("id_funcionarios_mensagens", "data_registo", "mensagem", "numFuncionarioRemetente", "numFuncionarioDestino",
                "numSocioRemetente", "numSocioDestino", "statusLeitura", "fk_idFuncionarioMensagensAssunto", "deletedByRemetente", "deletedByDestino"))
            row.add(k, m.get(k));
        row.add("nicknameRemetente", name(s, "employees", "numFuncionario", m.get("numFuncionarioRemetente"), "nickname"));
        row.add("nicknameDestino", name(s, "employees", "numFuncionario", m.get("numFuncionarioDestino"), "nickname"));
        row.add("nomeSocioRemetente", name(s, "members", "numSocio", m.get("numSocioRemetente"), "nome"));
        row.add("nomeSocioDestino", name(s, "members", "numSocio", m.get("numSocioDestino"), "nome"));
        return row;
    }

    private static JsonElement name(Store s, String table, String key, JsonElement id, String field) {
        if (id.isJsonNull()) return JsonNull.INSTANCE;
        return s.find(table, key, id.getAsString()).get(field);
    }

    private static JsonElement subject(Store s, JsonObject m) {
        if (m.get("fk_idFuncionarioMensagensAssunto").isJsonNull()) return JsonNull.INSTANCE;
        return s.find("messageSubjects", "id", text(m, "fk_idFuncionarioMensagensAssunto")).get("assunto");
    }

    /** Sends the message to each of the ";"-separated recipients: into the given subject, or a new one each. */
    private static Object send(Store s, Backend.Req r, String to) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (String recipient : r.p(to).split(";")) {
            String subjectId = r.p("fk_idFuncionarioMensagensAssunto");
            if (subjectId == null) {
                JsonObject subject = new JsonObject();
                subjectId = String.valueOf(s.nextId("messageSubjects", "id"));
                subject.addProperty("id", subjectId);
                subject.addProperty("assunto", r.p("assunto"));
                s.table("messageSubjects").add(subject);
            }
            JsonObject m = new JsonObject();
            m.addProperty("id_funcionarios_mensagens", String.valueOf(s.nextId("messages", "id_funcionarios_mensagens")));
            m.addProperty("data_registo", now);
            m.addProperty("mensagem", r.p("mensagem"));
            m.addProperty("numFuncionarioRemetente", r.p("numFuncionarioRemetente"));
            for (String k : List.of("numFuncionarioDestino", "numSocioRemetente", "numSocioDestino")) m.add(k, JsonNull.INSTANCE);
            m.addProperty(to, recipient.trim());
            m.addProperty("statusLeitura", "0");
            m.addProperty("fk_idFuncionarioMensagensAssunto", subjectId);
            m.add("fk_idGrupoNotificacoes", JsonNull.INSTANCE);
            m.addProperty("type", 1);
            m.addProperty("deletedByRemetente", "0");
            m.addProperty("deletedByDestino", "0");
            m.add("media", JsonNull.INSTANCE);
            m.addProperty("mediaType", "0");
            s.table("messages").add(m);
        }
        return Map.of("successSendNotificationToClientManager", "1");
    }

    /** The content of the named part of a multipart/form-data body. */
    private static byte[] part(byte[] body, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\""))
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** The \\uXXXX escapes the app sends, as text. */
    private static String decode(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else out.append(text.charAt(i));
        }
        return out.toString();
    }

    private static String or(String a, String b) {
        return a.equals("null") ? b : a;
    }

    /** A field as text; JSON null reads as "null", as the app reads it. */
    private static String text(JsonObject o, String k) {
        return o.get(k) == null || o.get(k).isJsonNull() ? "null" : o.get(k).getAsString();
    }
}

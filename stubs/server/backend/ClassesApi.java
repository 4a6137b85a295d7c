// Stand-in of the backend's group-class scripts (apiGroupClasses.php, apiGroupClassesCalendar.php, and
// apiImportInfo.php's multiple bookings): the classes of a day with their occupancy, a session's bookings,
// attendance, member / guest bookings, pre-reservations, waiting list and pre-reservation blocks.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassesApi {
    static final String GUEST = "1000000";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Backend b) {
        Store s = b.store;
        b.on("apiGroupClasses.php", "getAllGroupClassesMapByEmployee", r -> {
            JsonObject gym = s.find("gyms", "descricao", r.p("gymName"));
            LocalDate day = LocalDate.parse(r.p("selectedDate"));
            List<JsonObject> classes = new ArrayList<>();
            for (JsonObject c : s.where("groupClasses", row -> gym != null && row.get("fk_idGinasio").getAsString().equals(gym.get("idGinasio").getAsString())
                    && row.get("dia_semana").getAsInt() == day.getDayOfWeek().getValue() - 1)) {
                JsonObject o = c.deepCopy();
                String id = c.get("id_funcionariosAtividadesGrupo").getAsString();
                JsonObject teacher = s.find("employees", "numFuncionario", c.get("numFuncionario").getAsString());
                o.addProperty("professorResponsavel", (teacher == null ? "" : teacher.get("nome").getAsString()) + " - " + c.get("numFuncionario").getAsString());
                for (String k : new String[]{"intensidadeAula", "lotacaoTotalOnline", "lotacaoPreReservas"}) if (!c.has(k)) o.addProperty(k, "0");
                List<JsonObject> pre = session(s, "classPreReservations", id, day);
                o.addProperty("totalReservas", "" + count(s, id, day, "1"));
                o.addProperty("totalReservasOnline", "" + count(s, id, day, "2"));
                o.addProperty("totalPreReservas", "" + pre.size());
                o.addProperty("totalPreReservasEfetuadas", "" + pre.size());
                o.addProperty("totalPreReservasLevantadas", "" + pre.stream().filter(p -> p.get("levantada").getAsInt() == 1).count());
                o.addProperty("dia", day.toString());
                o.addProperty("duracao", c.get("duracao").getAsString());
                classes.add(o);
            }
            classes.sort(Comparator.comparing(o -> o.get("hora").getAsString()));
            return Map.of("successGetAllGroupClassesMapByEmployee", "1", "modoPreReserva", 0,
                    "currDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "getAllGroupClassesMapByEmployee", classes);
        });
        b.on("apiGroupClassesCalendar.php", "getWeeklyGroupClassReservations", r -> {
            String id = r.p("id_funcionariosAtividadesGrupo");
            LocalDate day = LocalDate.parse(r.p("dataAula"));
            List<JsonObject> reservations = new ArrayList<>(), pre = new ArrayList<>(), waiting = new ArrayList<>();
            for (JsonObject row : session(s, "classReservations", id, day)) {
                JsonObject o = member(s, row, day);
                o.addProperty("modoReserva", row.get("modoReserva").getAsString());
                o.addProperty("confirmadPorProf", row.get("confirmadPorProf").getAsInt());
                reservations.add(o);
            }
            for (JsonObject row : session(s, "classPreReservations", id, day))
                if (row.get("levantada").getAsInt() == 0) pre.add(member(s, row, day));
            for (JsonObject row : session(s, "classWaitingList", id, day)) waiting.add(member(s, row, day));
            return Map.of("successGetWeeklyGroupClassReservations", "1", "modoPreReserva", 0, "showOnlineReservationsButton", 1,
                    "getGroupClassReservations", reservations, "getGroupClassPreReservations", pre, "getGroupClassWaitingList", waiting);
        });
        b.on("apiGroupClasses.php", "updateConfirmationStatusOfReserv", r -> {
            JsonObject row = s.find("classReservations", "id", r.p("idReservasAtividadesGrupo"));
            int present = Integer.parseInt(r.p("confirmadPorProf"));
            row.addProperty("confirmadPorProf", present);
            // The attendance chart counts the members marked present
            String date = date(s, row).format(DMY), id = row.get("fk_idFuncionariosAtividadesGrupo").getAsString(), member = row.get("fk_numSocio").getAsString();
            List<JsonObject> marked = s.where("groupClassAttendance", a -> a.get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(id)
                    && a.get("data_atividade").getAsString().equals(date) && a.get("numSocio").getAsString().equals(member));
            if (present == 1 && marked.isEmpty()) {
                JsonObject a = new JsonObject();
                a.addProperty("fk_idFuncionariosAtividadesGrupo", id);
                a.addProperty("data_atividade", date);
                a.addProperty("numSocio", member);
                s.table("groupClassAttendance").add(a);
            } else if (present == 0) marked.forEach(a -> s.table("groupClassAttendance").remove(a));
            return Map.of("successUpdateConfirmationStatusOfReserv", "1");
        });
        b.on("apiGroupClasses.php", "addReservationOfClientToActivityGroupClasses", r -> book(s, r.json, r.employee, r.p("numSocio")));
        b.on("apiGroupClasses.php", "addReservationOfClientToActivityGroupClassesGuestMember", r -> book(s, r.json, r.employee, GUEST));
        b.on("apiImportInfo.php", "addMultipleReservations", r -> {
            JsonObject values = r.json.getAsJsonObject("inputValues");
            int n;
            try {
                n = Integer.parseInt(r.p("inputRepetitions"));
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (r.p("inputType").equals("2")) return RoomsApi.addMultiple(s, values, r.employee, n);
            JsonObject c = s.find("groupClasses", "id_funcionariosAtividadesGrupo", values.get("idFuncionariosAtividadesGrupo").getAsString());
            int free = Integer.parseInt(c.get("lotacaoTotal").getAsString()) - count(s, c.get("id_funcionariosAtividadesGrupo").getAsString(), LocalDate.parse(values.get("data_atividade").getAsString()), "1");
            if (n < 1 || n > free)
                return Map.of("successAddMultipleReservations", "0", "title", "Reservas", "message", "Indique entre 1 e " + free + " reservas.");
            for (int i = 0; i < n; i++) book(s, values, r.employee, GUEST);
            return Map.of("successAddMultipleReservations", "1", "title", "Reservas", "message", n + " reservas de convidados adicionadas.");
        });
        b.on("apiGroupClasses.php", "addPreReservationOfClientToActivityGroupClasses", r -> {
            String member = r.p("numSocio");
            JsonObject client = s.find("clients", "numSocio", member);
            String id = r.p("idFuncionariosAtividadesGrupo");
            LocalDate day = LocalDate.parse(r.p("data_atividade"));
            String fail = client == null ? "Sócio " + member + " não encontrado."
                    : blockedUntil(client) != null && LocalDate.parse(blockedUntil(client)).isAfter(LocalDate.now()) ? "O sócio está bloqueado de fazer pré-reservas."
                    : session(s, "classPreReservations", id, day).stream().anyMatch(p -> p.get("fk_numSocio").getAsString().equals(member)) ? "O sócio já tem pré-reserva nesta aula." : null;
            if (fail != null) return Map.of("successAddPreReservationOfClientToActivityGroupClasses", "0", "message", fail);
            JsonObject row = booking(s, r.json, r.employee, "classPreReservations", member);
            row.addProperty("levantada", 0);
            return Map.of("successAddPreReservationOfClientToActivityGroupClasses", "1");
        });
        b.on("apiGroupClasses.php", "removeReservationOfClientToActivityGroupClasses", r -> {
            s.table("classReservations").remove(s.find("classReservations", "id", r.p("idReservasAtividadesGrupo")));
            return Map.of("successRemoveReservationOfClientToActivityGroupClasses", "1");
        });
        b.on("apiGroupClasses.php", "removePreReservationOfClientToActivityGroupClasses", r -> {
            s.table("classPreReservations").remove(s.find("classPreReservations", "id", r.p("idPreReservasAtividadesGrupo")));
            return Map.of("successRemovePreReservationOfClientToActivityGroupClasses", "1");
        });
        b.on("apiGroupClasses.php", "removeClientFromWaitingListOfGroupClass", r -> {
            s.table("classWaitingList").remove(s.find("classWaitingList", "id", r.p("idPreReservasListaEspera")));
            return Map.of("successRemoveClientFromWaitingListOfGroupClass", "1");
        });
        b.on("apiGroupClasses.php", "blockClientMakePreReservationsToGroupClasses", r -> {
            JsonObject client = s.find("clients", "numSocio", r.p("fk_numSocio"));
            client.addProperty("dataBloqueioPreReservasMobile", LocalDate.now().plusDays(Integer.parseInt(r.p("periodInDays"))).toString());
            return Map.of("successBlockClientMakePreReservationsToGroupClasses", "1");
        });
        b.on("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses", r -> {
            s.find("clients", "numSocio", r.query.get("fk_numSocio")).add("dataBloqueioPreReservasMobile", JsonNull.INSTANCE);
            return Map.of("successRemoveBlockClientMakePreReservationsToGroupClasses", 1);
        });
    }

    /** The day of a class booking: the one it was made for, or (seed rows) the class's day in the coming week. */
    static LocalDate date(Store s, JsonObject row) {
        if (row.has("dataAtividade")) return LocalDate.parse(row.get("dataAtividade").getAsString());
        int weekday = s.find("groupClasses", "id_funcionariosAtividadesGrupo", row.get("fk_idFuncionariosAtividadesGrupo").getAsString()).get("dia_semana").getAsInt();
        LocalDate day = LocalDate.now();
        while (day.getDayOfWeek().getValue() - 1 != weekday) day = day.plusDays(1);
        return day;
    }

    static List<JsonObject> session(Store s, String table, String id, LocalDate day) {
        return s.where(table, row -> row.get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(id) && date(s, row).equals(day));
    }

    static int count(Store s, String id, LocalDate day, String mode) {
        return (int) session(s, "classReservations", id, day).stream().filter(row -> row.get("modoReserva").getAsString().equals(mode)).count();
    }

    static String blockedUntil(JsonObject client) {
        JsonElement e = client.get("dataBloqueioPreReservasMobile");
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A booking row as the session screen reads it: the member's data joined in. */
    static JsonObject member(Store s, JsonObject row, LocalDate day) {
        JsonObject o = new JsonObject();
        String number = row.get("fk_numSocio").getAsString();
        JsonObject client = s.find("clients", "numSocio", number);
        o.addProperty("id", row.get("id").getAsString());
        o.addProperty("fk_numSocio", number);
        o.addProperty("nome", client != null ? client.get("nome").getAsString() : row.has("nomeSocioConvidado") ? row.get("nomeSocioConvidado").getAsString() : "Convidado");
        o.addProperty("data_registo", row.has("data_registo") ? row.get("data_registo").getAsString() : day.minusDays(1) + " 12:00:00");
        o.addProperty("dataBloqueioPreReservasMobile", client == null ? null : blockedUntil(client));
        o.addProperty("hasApp", ClientsApi.hasApp(client));
        o.addProperty("email", client == null ? "" : client.get("email").getAsString());
        o.addProperty("numeroTelemovel", ClientsApi.text(client, "telemovel"));
        o.addProperty("hasEntry", 0);
        o.add("entryDate", JsonNull.INSTANCE);
        o.addProperty("observacoes", row.has("observacoes") ? row.get("observacoes").getAsString() : "");
        JsonObject by = row.has("fk_numFuncionarioAtribuidor") ? s.find("employees", "numFuncionario", row.get("fk_numFuncionarioAtribuidor").getAsString()) : null;
        o.addProperty("funcionarioAtribuidor", by == null ? "" : by.get("nome").getAsString());
        return o;
    }

    /** A new booking row of the class session the request names. */
    static JsonObject booking(Store s, JsonObject body, String employee, String table, String member) {
        JsonObject row = new JsonObject();
        row.addProperty("id", "" + s.nextId(table, "id"));
        row.addProperty("fk_idFuncionariosAtividadesGrupo", body.get("idFuncionariosAtividadesGrupo").getAsString());
        row.addProperty("dataAtividade", body.get("data_atividade").getAsString());
        row.addProperty("fk_numSocio", member);
        row.addProperty("data_registo", LocalDateTime.now().format(STAMP));
        row.addProperty("fk_numFuncionarioAtribuidor", employee);
        for (String k : new String[]{"observacoes", "nomeSocioConvidado"})
            if (body.has(k) && !body.get(k).getAsString().isEmpty()) row.addProperty(k, body.get(k).getAsString());
        s.table(table).add(row);
        return row;
    }

    /** A member's (or a guest's) reservation of a class session; a pre-reservation the member had is collected. */
    static Map<String, Object> book(Store s, JsonObject body, String employee, String member) {
        String id = body.get("idFuncionariosAtividadesGrupo").getAsString();
        LocalDate day = LocalDate.parse(body.get("data_atividade").getAsString());
        JsonObject c = s.find("groupClasses", "id_funcionariosAtividadesGrupo", id);
        boolean guest = member.equals(GUEST);
        String fail = !guest && s.find("clients", "numSocio", member) == null ? "Sócio " + member + " não encontrado."
                : !guest && session(s, "classReservations", id, day).stream().anyMatch(p -> p.get("fk_numSocio").getAsString().equals(member)) ? "O sócio já tem reserva nesta aula."
                : count(s, id, day, "1") >= Integer.parseInt(c.get("lotacaoTotal").getAsString()) ? "Lotação esgotada." : null;
        Map<String, Object> answer = new HashMap<>();
        answer.put("successAddReservationOfClientToActivityGroupClasses", fail == null ? "1" : "0");
        if (fail != null) {
            answer.put("messageAddReservationOfClientToActivityGroupClasses", fail);
            return answer;
        }
        JsonObject row = booking(s, body, employee, "classReservations", member);
        row.addProperty("modoReserva", "1");
        row.addProperty("confirmadPorProf", 0);
        for (JsonObject p : session(s, "classPreReservations", id, day))
            if (p.get("fk_numSocio").getAsString().equals(member)) p.addProperty("levantada", 1);
        return answer;
    }
}

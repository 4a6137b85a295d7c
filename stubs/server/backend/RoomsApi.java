// Stand-in of the backend's apiCalendarAndSchedule.php for room reservations: the reservation types of a club,
// their calendar settings, the day's blocks with their occupancy, a block's bookings, adding, confirming and
// removing bookings, and the club's live occupancy.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers the room-reservation handlers on the Backend, and all of them read or write the
 * Store's roomReservations rows. booked is the shared overlap test. A row counts for a span when
 * its type and club match, its modoReserva matches (mode 0 takes both), and it starts before the
 * span ends and ends after it starts. Start and end come from the stored timestamps or, for rows
 * without them, from a day offset from today plus an hour and a duration. addGeneric rejects a
 * member other than ClassesApi.GUEST who is not in clients, and it checks a full block before a
 * reservation. It then removes that member's overlapping pre-reservations and adds the row.
 * addMultiple checks the free places once, then calls addGeneric n times.
 */
public class RoomsApi {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Backend b) {
        Store s = b.store;
        b.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r ->
                Map.of("successGetBlocksReservationTypes", 1, "getBlocksReservationTypes", s.where("reservationTypes", "fk_idGinasio", r.p("fk_idGinasio"))));
        b.on("apiCalendarAndSchedule.php", "getAllCalendarConfigurationsForClientApp", r -> {
            List<JsonObject> gyms = new ArrayList<>();
            for (com.google.gson.JsonElement id : s.find("employees", "numFuncionario", r.employee).getAsJsonArray("gyms")) {
                JsonObject gym = new JsonObject();
                gym.addProperty("idGinasio", id.getAsInt());
                gym.addProperty("descricao", s.find("gyms", "idGinasio", id.getAsString()).get("descricao").getAsString());
                gyms.add(gym);
            }
            return Map.of("successGetAllCalendarConfigurationsForClientApp", 1, "allGyms", gyms, "nDaysVisibleToClient", 7, "myReservesLabel", "As minhas reservas",
                    "lowLabel", "Livre", "mediumLabel", "Moderado", "highLabel", "Cheio", "calPercentage", "0.5");
        });
        b.on("apiCalendarAndSchedule.php", "getRoomBlocks", r -> {
            JsonObject type = s.find("reservationTypes", "idTiposReserva", r.p("fk_idTiposReserva"));
            String gym = r.p("fk_idGinasio").isEmpty() ? type.get("fk_idGinasio").getAsString() : r.p("fk_idGinasio");
            int size = type.get("showTamanhoBloco").getAsInt();
            List<Map<String, Object>> blocks = new ArrayList<>();
            for (LocalDate day = LocalDate.parse(r.p("dataInicio")); !day.isAfter(LocalDate.parse(r.p("dataFim"))); day = day.plusDays(1))
                for (LocalDateTime start = day.atTime(type.get("inicioReserva").getAsInt(), 0); start.isBefore(day.atTime(type.get("fimReserva").getAsInt(), 0)); start = start.plusMinutes(size))
                    blocks.add(Map.of("start", start.format(STAMP), "end", start.plusMinutes(size).format(STAMP),
                            "totalReservations", booked(s, type, gym, start, start.plusMinutes(size), 2).size()));
            JsonObject configs = new JsonObject();
            for (String k : new String[]{"lotacaoTotalBloco", "inicioReserva", "fimReserva", "showTamanhoBloco", "limiteMinutosPreReservas", "limiteHorasPreReservas", "duracoes"})
                configs.add(k, type.get(k));
            return Map.of("successGetRoomBlocks", 1, "configs", configs, "lotationMap", lotation(s, gym), "getRoomBlocks", blocks);
        });
        b.on("apiCalendarAndSchedule.php", "getLiveGymLotation", r -> Map.of("successGetLiveGymLotation", 1, "lotationMap", lotation(s, r.p("fk_idGinasio"))));
        b.on("apiCalendarAndSchedule.php", "getRoomBlockDetails", r -> {
            JsonObject type = s.find("reservationTypes", "idTiposReserva", r.p("fk_idTiposReserva"));
            String gym = r.p("fk_idGinasio").equals("0") ? type.get("fk_idGinasio").getAsString() : r.p("fk_idGinasio");
            LocalDateTime from = LocalDateTime.parse(r.p("dataInicio"), STAMP), to = LocalDateTime.parse(r.p("dataFim"), STAMP);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject booking : booked(s, type, gym, from, to, 0)) {
                JsonObject o = ClassesApi.member(s, booking, from.toLocalDate());
                boolean definitive = booking.get("modoReserva").getAsInt() == 2;
                o.addProperty("idReservasTipoHorario", definitive ? booking.get("id").getAsInt() : 0);
                o.addProperty("idPreReservasTipoHorario", definitive ? 0 : booking.get("id").getAsInt());
                o.addProperty("fk_numSocio", booking.get("fk_numSocio").getAsInt());
                o.addProperty("data_reserva", start(booking).format(STAMP));
                o.addProperty("dataFimReserva", end(booking).format(STAMP));
                o.addProperty("confirmadoPorProf", booking.get("confirmadoPorProf").getAsString());
                rows.add(o);
            }
            JsonArray starts = new JsonArray();
            for (LocalDateTime t = from; t.isBefore(to); t = t.plusMinutes(30)) {
                JsonObject start = new JsonObject();
                start.addProperty("start", t.format(STAMP));
                starts.add(start);
            }
            Map<String, Object> details = Map.of("modoPreReserva", type.get("modoPreReserva").getAsInt(), "reservations", rows, "blockDetails", starts);
            return Map.of("successGetRoomBlockDetails", "1", "getRoomBlockDetails", details);
        });
        b.on("apiCalendarAndSchedule.php", "addGenericReservation", r -> addGeneric(s, r.json, r.employee));
        b.on("apiCalendarAndSchedule.php", "updateConfirmationStatusOfReservation", r -> {
            s.find("roomReservations", "id", r.p("idReservasTipoHorario")).addProperty("confirmadoPorProf", r.p("confirmadoPorProf"));
            return Map.of("successUpdateConfirmationStatusOfReservation", "1");
        });
        b.on("apiCalendarAndSchedule.php", "deleteRoomReservation", r -> {
            s.table("roomReservations").remove(s.find("roomReservations", "id", r.json.getAsJsonObject("reservationData").get("id").getAsString()));
            return Map.of("successDeleteRoomReservation", "1");
        });
    }

    /** The start of a room booking: as made, or (seed rows) a day relative to today and an hour. */
    static LocalDateTime start(JsonObject row) {
        if (row.has("data_reserva")) return LocalDateTime.parse(row.get("data_reserva").getAsString().substring(0, 16) + ":00", STAMP);
        return LocalDate.now().plusDays(row.get("dia").getAsInt()).atTime(java.time.LocalTime.parse(row.get("inicio").getAsString()));
    }

    static LocalDateTime end(JsonObject row) {
        return row.has("dataFimReserva") ? LocalDateTime.parse(row.get("dataFimReserva").getAsString(), STAMP) : start(row).plusMinutes(row.get("duracao").getAsInt());
    }

    /** The bookings of a type and club overlapping a time span: reservations (mode 2), pre-reservations (1) or both (0). */
    static List<JsonObject> booked(Store s, JsonObject type, String gym, LocalDateTime from, LocalDateTime to, int mode) {
        return s.where("roomReservations", row -> row.get("fk_idTiposReserva").getAsString().equals(type.get("idTiposReserva").getAsString())
                && row.get("fk_idGinasio").getAsString().equals(gym) && (mode == 0 || row.get("modoReserva").getAsInt() == mode)
                && start(row).isBefore(to) && end(row).isAfter(from));
    }

    /** People now in the club (entries without an exit) against its maximum. */
    static Map<String, Object> lotation(Store s, String gym) {
        JsonObject live = s.find("liveOccupancy", "fk_idGinasio", gym);
        return Map.of("lotacaoTempoReal", s.where("gymEntries", "fk_idGinasio", gym).size(), "lotacaoMaximaTempoReal", live.get("lotacaoMaximaTempoReal").getAsInt(),
                "asPercentage", live.get("asPercentage").getAsInt(), "hideTotal", live.get("hideTotal").getAsInt(), "lastUpdateDate", LocalDateTime.now().format(STAMP));
    }

    /** A member's or guest's room booking; a reservation confirming a pre-reservation replaces it. */
    static Map<String, Object> addGeneric(Store s, JsonObject body, String employee) {
        JsonObject type = s.find("reservationTypes", "idTiposReserva", body.get("fk_idTiposReserva").getAsString());
        String member = body.get("fk_numSocio").getAsString(), gym = body.get("fk_idGinasio").getAsString();
        int mode = body.has("modoReserva") ? body.get("modoReserva").getAsInt() : 2;
        JsonObject row = new JsonObject();
        row.addProperty("data_reserva", body.get("data_reserva").getAsString() + ":00");
        row.addProperty("dataFimReserva", body.get("dataFimReserva").getAsString());
        LocalDateTime from = start(row), to = end(row);
        if (!member.equals(ClassesApi.GUEST) && s.find("clients", "numSocio", member) == null)
            return Map.of("successAddGenericReservation", "0", "title", "Reserva", "message", "Sócio " + member + " não encontrado.");
        if (mode == 2 && booked(s, type, gym, from, to, 2).size() >= type.get("lotacaoTotalBloco").getAsInt())
            return Map.of("successAddGenericReservation", "0", "title", "Reserva", "message", "Lotação esgotada.");
        if (mode == 2) for (JsonObject pre : booked(s, type, gym, from, to, 1))
            if (pre.get("fk_numSocio").getAsString().equals(member)) s.table("roomReservations").remove(pre);
        row.addProperty("id", "" + s.nextId("roomReservations", "id"));
        row.addProperty("fk_idTiposReserva", type.get("idTiposReserva").getAsString());
        row.addProperty("fk_idGinasio", gym);
        row.addProperty("fk_numSocio", member);
        row.addProperty("modoReserva", mode);
        row.addProperty("confirmadoPorProf", "0");
        row.addProperty("data_registo", LocalDateTime.now().format(STAMP));
        row.addProperty("fk_numFuncionarioAtribuidor", employee);
        for (String k : new String[]{"observacoes", "nomeSocioConvidado"})
            if (body.has(k) && !body.get(k).getAsString().isEmpty()) row.addProperty(k, body.get(k).getAsString());
        s.table("roomReservations").add(row);
        return Map.of("successAddGenericReservation", "1", "title", "Reserva", "message", mode == 2 ? "Reserva efetuada." : "Pré-reserva efetuada.");
    }

    /** N guest reservations of a block: all of them when they fit in its free places, else none. */
    static Map<String, Object> addMultiple(Store s, JsonObject values, String employee, int n) {
        JsonObject type = s.find("reservationTypes", "idTiposReserva", values.get("fk_idTiposReserva").getAsString());
        LocalDateTime from = LocalDateTime.parse(values.get("data_reserva").getAsString() + ":00", STAMP), to = LocalDateTime.parse(values.get("dataFimReserva").getAsString(), STAMP);
        int free = type.get("lotacaoTotalBloco").getAsInt() - booked(s, type, values.get("fk_idGinasio").getAsString(), from, to, 2).size();
        if (n < 1 || n > free)
            return Map.of("successAddMultipleReservations", "0", "title", "Reservas", "message", "Indique entre 1 e " + free + " reservas.");
        for (int i = 0; i < n; i++) addGeneric(s, values, employee);
        return Map.of("successAddMultipleReservations", "1", "title", "Reservas", "message", n + " reservas adicionadas.");
    }
}

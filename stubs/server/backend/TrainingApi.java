// Stand-in of the app's backend: api.php's evolution records of a client's exercises and training days,
// apiGroupClasses.php's attendance history of a group class, and the chart pages (charts/...) that show them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TrainingApi {
    private static final String[] DAYS = {"seg", "ter", "qua", "qui", "sex", "sab", "dom"};
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register(Backend b) {
        Store s = b.store;
        b.on("api.php", "getHistoricOfEvolutionsByParameterNew", r -> {
            JsonArray rows = new JsonArray();
            for (JsonObject e : records(s, r.p("fk_numSocio"), r.p("fk_idRelacaoEvolucaoGruposTreino"), r.p("fk_idMaq"))) {
                JsonObject row = new JsonObject();
                row.addProperty("id", e.get("id").getAsString());
                row.addProperty("valor", e.get("valor").getAsString());
                row.addProperty("data", e.get("data").getAsString());
                row.addProperty("unidade", type(s, e).get("abreviatura").getAsString());
                row.addProperty("fk_numFuncionario", e.has("fk_numFuncionario") ? e.get("fk_numFuncionario").getAsString() : "null");
                rows.add(row);
            }
            return Map.of("successGetHistoricOfEvolutionsByParameter", 1, "getHistoricOfEvolutionsByParameter", rows);
        });
        b.on("api.php", "addEvolutions", r -> {
            JsonObject e = new JsonObject();
            e.addProperty("id", s.nextId("evolutions", "id"));
            e.addProperty("numSocio", r.p("numSocio"));
            if (r.p("idExercicio") != null) e.addProperty("idMaq", r.p("idExercicio"));
            e.addProperty("fk_idRelacaoEvolucaoGruposTreino", Integer.parseInt(r.p("fk_idRelacaoEvolucaoGruposTreino")));
            e.addProperty("valor", r.p("registo"));
            e.addProperty("data", LocalDate.now().toString());
            e.addProperty("fk_numFuncionario", r.employee);
            e.addProperty("id_planoTreino", r.p("id_planoTreino"));
            e.addProperty("plano", r.p("plano"));
            s.table("evolutions").add(e);
            // Goals of this client and value that the new record reaches, with the days since they were set
            JsonArray reached = new JsonArray();
            for (JsonObject goal : s.where("evolutionGoals", g -> g.get("numSocio").getAsString().equals(r.p("numSocio"))
                    && g.get("fk_idRelacaoEvolucaoGruposTreino").getAsString().equals(r.p("fk_idRelacaoEvolucaoGruposTreino"))
                    && (!g.has("idMaq") || g.get("idMaq").getAsString().equals(r.p("idExercicio"))) && g.get("atingida").getAsString().equals("0")
                    && Double.parseDouble(r.p("registo")) >= g.get("valor").getAsDouble())) {
                goal.addProperty("atingida", "1");
                JsonObject row = new JsonObject();
                row.addProperty("nomeMeta", goal.get("nomeMeta").getAsString());
                row.addProperty("diffDays", String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(goal.get("inicio").getAsString()), LocalDate.now())));
                reached.add(row);
            }
            return Map.of("success", 1, "goalsReached", reached);
        });
        b.on("api.php", "updateEvolutions", r -> {
            JsonObject e = s.find("evolutions", "id", r.p("idRegist"));
            if (e != null) e.addProperty("valor", r.p("value"));
            return Map.of("successUpdateEvolutions", e == null ? 0 : 1);
        });
        b.on("api.php", "deleteEvolutions", r -> {
            JsonObject e = s.find("evolutions", "id", r.p("idRegist"));
            if (e == null) return Map.of("successDeleteEvolutions", 0, "message", "O registo já não existe.");
            s.table("evolutions").remove(e);
            return Map.of("successDeleteEvolutions", 1, "message", "Registo apagado.");
        });
        b.on("api.php", "getAllTrainningDaysOfClient", r -> {
            JsonObject row = s.find("trainingDays", "numSocio", r.p("numSocio"));
            JsonObject days = new JsonObject();
            for (String day : DAYS) days.addProperty(day, row == null ? "0" : row.get(day).getAsString());
            return Map.of("successGetAllTrainningDaysOfClient", 1, "message", "", "getAllTrainningDaysOfClient", days);
        });
        b.on("api.php", "updateTrainningDaysOfClient", r -> {
            JsonObject row = s.find("trainingDays", "numSocio", r.p("numSocio"));
            if (row == null) {
                row = new JsonObject();
                row.addProperty("numSocio", r.p("numSocio"));
                s.table("trainingDays").add(row);
            }
            for (String day : DAYS) row.addProperty(day, r.p(day));
            return Map.of("successUpdateTrainningDaysOfClient", 1, "title", "Dias guardados", "message", "Os dias de treino do cliente foram guardados.");
        });
        b.on("apiGroupClasses.php", "getHistoricOfReservationsByGroupClass", r -> {
            TreeMap<LocalDate, Integer> dates = attendance(s, r.p("fk_idFuncionariosAtividadesGrupo"), LocalDate.MIN, LocalDate.MAX);
            JsonArray rows = new JsonArray();
            for (LocalDate date : dates.descendingKeySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("data_atividade", date.format(DMY));
                rows.add(row);
            }
            return Map.of("successGetHistoricOfReservationsByGroupClass", rows.isEmpty() ? 0 : 1, "getHistoricOfReservationsByGroupClass", rows);
        });

        // Chart pages, loaded by the app's WebView with the Bearer token
        for (JsonElement t : s.table("evolutionTypes")) b.on(t.getAsJsonObject().get("chartIndex").getAsString(), "", r -> {
            LocalDate from = LocalDate.now().minusDays(Integer.parseInt(r.p("interval")));
            JsonObject type = s.find("evolutionTypes", "idRelacaoEvolucaoGruposTreino", r.p("id"));
            StringBuilder rows = new StringBuilder();
            List<JsonObject> list = records(s, r.p("numSocio"), r.p("id"), r.p("idExe").equals("null") ? null : r.p("idExe"));
            for (int i = list.size() - 1; i >= 0; i--)
                if (!LocalDate.parse(list.get(i).get("data").getAsString()).isBefore(from))
                    rows.append(row(list.get(i).get("data").getAsString(), list.get(i).get("valor").getAsString() + " " + type.get("abreviatura").getAsString()));
            return page(type.get("descricao").getAsString() + " - últimos " + r.p("interval") + " dias", rows);
        });
        b.on("charts/index.php", "", r -> {
            StringBuilder rows = new StringBuilder();
            List<JsonObject> list = s.where("evolutions", e -> e.get("numSocio").getAsString().equals(r.p("numSocio"))
                    && e.has("id_planoTreino") && e.get("id_planoTreino").getAsString().equals(r.p("id_planoTreino")));
            list.sort(Comparator.comparing(e -> e.get("data").getAsString()));
            for (JsonObject e : list)
                rows.append(row(e.get("data").getAsString(), type(s, e).get("descricao").getAsString() + ": " + e.get("valor").getAsString() + " " + type(s, e).get("abreviatura").getAsString()));
            return page("Evolução do plano", rows);
        });
        b.on("charts/groupClasses/historyAssiduityMobile.php", "", r -> {
            StringBuilder rows = new StringBuilder();
            attendance(s, r.p("fk_idFuncionariosAtividadesGrupo"), LocalDate.parse(r.p("data_inicio"), DMY), LocalDate.parse(r.p("data_fim"), DMY))
                    .forEach((date, n) -> rows.append(row(date.format(DMY), n + " presenças")));
            return page("Assiduidade de " + r.p("data_inicio") + " a " + r.p("data_fim"), rows);
        });
    }

    /** A client's records of one evolution type (and exercise, when given), newest first. */
    private static List<JsonObject> records(Store s, String numSocio, String relation, String idMaq) {
        List<JsonObject> list = s.where("evolutions", e -> e.get("numSocio").getAsString().equals(numSocio)
                && e.get("fk_idRelacaoEvolucaoGruposTreino").getAsString().equals(relation)
                && (idMaq == null || e.has("idMaq") && e.get("idMaq").getAsString().equals(idMaq)));
        list.sort(Comparator.comparing((JsonObject e) -> e.get("data").getAsString()).thenComparing(e -> e.get("id").getAsInt()).reversed());
        return list;
    }

    private static JsonObject type(Store s, JsonObject record) {
        return s.find("evolutionTypes", "idRelacaoEvolucaoGruposTreino", record.get("fk_idRelacaoEvolucaoGruposTreino").getAsString());
    }

    /** Attendances of a group class per day, between two days included. */
    private static TreeMap<LocalDate, Integer> attendance(Store s, String idClass, LocalDate from, LocalDate to) {
        TreeMap<LocalDate, Integer> dates = new TreeMap<>();
        for (JsonObject a : s.where("groupClassAttendance", "fk_idFuncionariosAtividadesGrupo", idClass)) {
            LocalDate date = LocalDate.parse(a.get("data_atividade").getAsString(), DMY);
            if (!date.isBefore(from) && !date.isAfter(to)) dates.merge(date, 1, Integer::sum);
        }
        return dates;
    }

    private static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    private static String page(String title, StringBuilder rows) {
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3><table>" + rows + "</table></body></html>";
    }
}

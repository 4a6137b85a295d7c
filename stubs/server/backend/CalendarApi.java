// Stand-in of the app's backend for the calendar: the mobile filters (apiDynamicFilters.php), the tasks, schedules and
// blocked slots of a period and their saving (apiCalendarAndSchedule.php). The tasks are the task list's (TasksApi),
// which also answers the task operations the calendar calls. Seeded dates are days from today.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CalendarApi {
    static void register(Backend b) {
        Store s = b.store;
        b.on("apiDynamicFilters.php", "getAllMobileFilters", r -> {
            String gym = r.p("fk_idGinasio");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("successGetAllMobileFilters", 1);
            s.db.getAsJsonObject("clientNumberRanges").entrySet().forEach(e -> a.put(e.getKey(), e.getValue()));
            a.put("allFilters", s.table("filterTypes"));
            JsonArray types = new JsonArray();
            for (JsonObject t : s.where("taskTypes", t -> has(t.getAsJsonArray("gyms"), gym))) {
                JsonObject row = t.deepCopy();
                row.addProperty("podeCriar", has(t.getAsJsonArray("creators"), r.p("numFuncionario")) ? 2 : 0);
                types.add(row);
            }
            a.put("relacaoFiltrosTipoTarefa", types);
            a.put("relacaoFiltrosCodCargo", s.table("roles"));
            a.put("relacaoFiltrosStatusConfirmacao", s.table("confirmationStatuses"));
            a.put("relacaoFiltrosTipoHorario", s.table("scheduleTypes"));
            JsonArray employees = new JsonArray();
            for (JsonObject e : s.where("employees", e -> has(e.getAsJsonArray("gyms"), gym))) {
                JsonObject row = new JsonObject();
                row.addProperty("numFuncionario", e.get("numFuncionario").getAsInt());
                row.addProperty("id_funcionario", e.get("numFuncionario").getAsInt());
                row.addProperty("nickname", e.get("nickname").getAsString());
                employees.add(row);
            }
            a.put("relacaoFiltrosFuncionarios", employees);
            // The calendar shows the club chosen in the hub
            JsonArray gyms = new JsonArray();
            JsonObject g = s.find("gyms", "idGinasio", gym);
            gyms.add(option(g.get("idGinasio").getAsInt(), g.get("descricao").getAsString()));
            a.put("relacaoFiltrosGinasios", gyms);
            s.db.getAsJsonObject("filterOptions").entrySet().forEach(e -> a.put(e.getKey(), e.getValue()));
            JsonArray saved = new JsonArray();
            for (JsonObject f : s.where("savedFilters", f -> f.get("numFuncionario").getAsString().equals(r.p("numFuncionario"))
                    && f.get("idAreas").getAsString().equals(r.p("idAreas")))) {
                JsonObject row = new JsonObject();
                row.add("idFiltros", f.get("idFiltros"));
                row.add("descricao", f.get("descricao"));
                saved.add(row);
            }
            a.put("getAllFilterByEmployeeAndTypeAux", saved);
            return a;
        });
        b.on("apiCalendarAndSchedule.php", "getCalendarAndSchedules", r -> {
            shift(s);
            List<String> gyms = Arrays.asList(r.p("fk_idGinasio").split(","));
            String from = r.p("dataInicio"), to = r.p("dataFim") + " 23:59:59";
            JsonObject saved = r.p("idFiltros") == null ? null : s.find("savedFilters", "idFiltros", r.p("idFiltros"));
            JsonObject only = saved == null ? new JsonObject() : saved.getAsJsonObject("filters");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("successGetCalendarAndSchedules", 1);
            JsonArray tasks = new JsonArray(), schedules = new JsonArray(), responsibles = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject t : s.table("tasks").asList().stream().map(JsonElement::getAsJsonObject).toList()) {
                String day = t.get("data_tarefa").getAsString(), status = String.valueOf(globalStatus(t));
                if (!gyms.contains(t.get("fk_idGinasio").getAsString()) || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                if (r.p("statusTarefas") != null && !Arrays.asList(r.p("statusTarefas").split(",")).contains(status)) continue;
                if (only.has("relacaoFiltrosTipoTarefa") && !has(only.getAsJsonArray("relacaoFiltrosTipoTarefa"), t.get("fk_idTipoTarefa").getAsString())) continue;
                tasks.add(task(s, t));
                responsible(s, t.get("numFuncionarioResponsavel").getAsString(), seen, responsibles);
            }
            for (JsonObject h : s.table("schedules").asList().stream().map(JsonElement::getAsJsonObject).toList()) {
                if (!gyms.contains(h.get("fk_idGinasio").getAsString()) || h.get("end").getAsString().compareTo(from) < 0 || h.get("start").getAsString().compareTo(to) > 0) continue;
                JsonObject type = s.find("scheduleTypes", "idREF_TipoHorario", h.get("fk_idTipoHorario").getAsString());
                JsonObject e = s.find("employees", "numFuncionario", h.get("numFuncionario").getAsString());
                JsonObject row = h.deepCopy();
                row.addProperty("fk_idTipoHorario", h.get("fk_idTipoHorario").getAsString());
                row.addProperty("title", e.get("nickname").getAsString());
                row.add("color", type.get("color"));
                row.add("TipoHorario", type.get("descricao"));
                row.add("nickname", e.get("nickname"));
                row.add("cargoResponsavel", e.get("descricao"));
                schedules.add(row);
                responsible(s, h.get("numFuncionario").getAsString(), seen, responsibles);
            }
            for (JsonObject h : s.table("blockedSlots").asList().stream().map(JsonElement::getAsJsonObject).toList()) {
                if (!gyms.contains(h.get("fk_idGinasio").getAsString()) || h.get("end").getAsString().compareTo(from) < 0 || h.get("start").getAsString().compareTo(to) > 0) continue;
                JsonObject row = h.deepCopy();
                row.addProperty("fk_idTipoHorario", "1000000");
                row.add("title", h.get("titulo"));
                row.add("color", s.db.get("blockedSlotColor"));
                schedules.add(row);
            }
            a.put("getEmployeesWithTasks", responsibles);
            if (saved != null) a.put("filterDetailsMobile", only);
            a.put("getCalendarTasks", tasks);
            a.put("getHorarioFuncionarioByGinasio", schedules);
            return a;
        });
        b.on("apiCalendarAndSchedule.php", "saveHorarioFuncionario", r -> {
            shift(s);
            JsonObject in = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray().get(0).getAsJsonObject();
            String status = in.get("status").getAsString();
            JsonObject type = s.find("scheduleTypes", "idREF_TipoHorario", in.get("fk_idTipoHorario").getAsString());
            String right = status.equals("added") ? "podeCriar" : status.equals("updated") ? "podeEditar" : "podeRemover";
            if (type.get(right).getAsInt() == 0) return Map.of("successSaveHorarioFuncionario", 0, "title", "Sem permissão", "message", "Não pode alterar horários deste tipo.");
            JsonObject row = status.equals("added") ? new JsonObject() : s.find("schedules", "id", in.get("id").getAsString());
            if (status.equals("removed")) s.table("schedules").remove(row);
            else {
                if (status.equals("added")) {
                    row.addProperty("id", s.nextId("schedules", "id"));
                    row.addProperty("fk_idGinasio", in.get("fk_idGinasio").getAsString());
                    s.table("schedules").add(row);
                }
                row.addProperty("fk_idTipoHorario", in.get("fk_idTipoHorario").getAsString());
                row.addProperty("numFuncionario", in.get("numFuncionario").getAsString());
                row.addProperty("start", in.get("start").getAsString() + ":00");
                row.addProperty("end", in.get("end").getAsString() + ":00");
                row.add("titulo", in.get("titulo"));
                row.add("observacoes", in.get("observacoes"));
            }
            String done = status.equals("added") ? "criado" : status.equals("updated") ? "atualizado" : "removido";
            return Map.of("successSaveHorarioFuncionario", 1, "title", "Horário " + done, "message", "O horário foi " + done + ".");
        });
        b.on("apiCalendarAndSchedule.php", "updateScheduleRestrictions", r -> {
            shift(s);
            JsonObject in = r.json.getAsJsonArray("restrictions").get(0).getAsJsonObject();
            String status = in.get("status").getAsString();
            JsonObject row = status.equals("1") ? new JsonObject() : s.find("blockedSlots", "id", in.get("id").getAsString());
            if (status.equals("3")) s.table("blockedSlots").remove(row);
            else {
                if (status.equals("1")) {
                    row.addProperty("id", s.nextId("blockedSlots", "id"));
                    row.addProperty("fk_idGinasio", in.get("fk_idGinasio").getAsString());
                    s.table("blockedSlots").add(row);
                }
                row.addProperty("start", in.get("start").getAsString() + ":00");
                row.addProperty("end", in.get("end").getAsString() + ":00");
                row.add("titulo", in.get("titulo"));
                row.add("observacoes", in.get("observacoes"));
                for (String list : new String[]{"employees", "taskTypes", "scheduleTypes"}) if (in.has(list)) row.add(list, in.get(list));
            }
            String done = status.equals("1") ? "criado" : status.equals("2") ? "atualizado" : "removido";
            return Map.of("successUpdateScheduleRestrictions", 1, "title", "Horário bloqueado " + done, "message", "O horário bloqueado foi " + done + ".");
        });
    }

    /** Seeded rows hold days from today ("dias"); they get their dates the first time they are read. */
    static void shift(Store s) {
        for (String table : new String[]{"tasks", "schedules", "blockedSlots"})
            for (JsonElement e : s.table(table)) {
                JsonObject row = e.getAsJsonObject();
                if (!row.has("dias")) continue;
                LocalDate day = LocalDate.now().plusDays(row.remove("dias").getAsInt());
                if (row.has("hora_tarefa")) {
                    row.addProperty("data_tarefa", day.toString());
                    if (row.has("fim")) row.addProperty("dataFimTarefa", day + " " + row.remove("fim").getAsString());
                } else {
                    row.addProperty("start", day + " " + row.remove("inicio").getAsString());
                    row.addProperty("end", day + " " + row.remove("fim").getAsString());
                }
            }
    }

    /** 2 concluded, 3 closed by an employee (cancelled), 4 status 6/7, else 1 open: as the app derives it. */
    private static int globalStatus(JsonObject t) {
        if (!t.get("data_conclusao").isJsonNull()) return 2;
        if (!t.get("fk_idFuncionarioFinalizou").isJsonNull()) return 3;
        String status = t.get("fk_idStatusTarefa").getAsString();
        return status.equals("6") || status.equals("7") ? 4 : 1;
    }

    private static JsonObject task(Store s, JsonObject t) {
        JsonObject row = t.deepCopy();
        JsonObject type = s.find("taskTypes", "idTipoTarefa", t.get("fk_idTipoTarefa").getAsString());
        JsonObject c = s.find("clients", "numSocio", t.get("fk_numSocio").getAsString());
        JsonObject e = s.find("employees", "numFuncionario", t.get("numFuncionarioResponsavel").getAsString());
        JsonObject status = s.find("taskStatuses", "id", t.get("fk_idStatusTarefa").getAsString());
        JsonObject confirmation = s.find("confirmationStatuses", "idStatusConfirmacao", t.get("fk_idStatusConfirmacao").getAsString());
        JsonObject manager = c.has("gestor") ? s.find("employees", "numFuncionario", c.get("gestor").getAsString()) : null;
        row.addProperty("type", "0");
        row.addProperty("idTipoTarefa", type.get("idTipoTarefa").getAsString());
        row.add("tipoTarefa", type.get("descricao"));
        row.add("showDateTime", type.get("showDateTime"));
        row.add("color", s.db.getAsJsonObject("taskTypeColors").get(type.get("idTipoTarefa").getAsString()));
        row.add("nome", c.get("nome"));
        row.addProperty("gestorCliente", manager == null ? "-" : manager.get("nickname").getAsString());
        row.add("statusTarefa", status.get("descricao"));
        row.add("corStatusTarefa", status.get("cor"));
        row.addProperty("idStatusConfirmacao", t.get("fk_idStatusConfirmacao").getAsString());
        row.add("corStatusConfirmacao", confirmation.get("cor"));
        row.addProperty("observacoes", ClientsApi.text(t, "logObservacoes"));
        row.add("Responsavel", e.get("nickname"));
        row.add("NumFuncionario", e.get("numFuncionario"));
        row.add("cargoResponsavel", e.get("descricao"));
        row.addProperty("temCodigo", "0");
        row.addProperty("temPt", "0");
        row.addProperty("temDataHora", "0");
        row.addProperty("finalizarMobile", "1");
        row.addProperty("codigo", "");
        row.addProperty("numeroTelemovel", ClientsApi.text(c, "telemovel"));
        row.add("email", c.get("email"));
        row.addProperty("hasApp", ClientsApi.hasApp(c));
        row.addProperty("profiles", "1");
        row.addProperty("idStatusClientes", "1");
        row.add("dataInscricao", c.get("dataIncricao"));
        row.add("dataUltimaEntrada", c.get("ultimaEntrada"));
        row.add("dataDeNascimento", c.get("dataDeNascimento"));
        row.add("dataUltimaAlteracao", row.get("data_tarefa"));
        return row;
    }

    private static void responsible(Store s, String numFuncionario, List<String> seen, JsonArray into) {
        if (seen.contains(numFuncionario)) return;
        seen.add(numFuncionario);
        JsonObject row = new JsonObject();
        row.addProperty("numFuncionario", Integer.parseInt(numFuncionario));
        row.add("nickname", s.find("employees", "numFuncionario", numFuncionario).get("nickname"));
        into.add(row);
    }

    private static JsonObject option(int id, String desc) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("desc", desc);
        return row;
    }

    private static boolean has(JsonArray values, String value) {
        for (JsonElement v : values) if (v.getAsString().equals(value)) return true;
        return false;
    }
}

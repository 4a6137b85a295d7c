// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: an event,
// with the fork's map of task details and its reservation block.
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.HashMap;

public class WeekViewEvent {
    private final long id;
    private final String name;
    private final Calendar startTime;
    private final Calendar endTime;
    private int color;
    private final HashMap<String, String> taskDetails = new HashMap<>();
    private Reservation reservation;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public Calendar getStartTime() { return startTime; }

    public Calendar getEndTime() { return endTime; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    /**
     * isAllDay is fixed to false in this stub, so every event counts as timed; in the public
     * com.alamkanak.weekview library an event can be marked all-day and this returns that flag.
     */
    public boolean isAllDay() { return false; }

    public Reservation getReservation() { return reservation; }

    public void setReservation(Reservation reservation) { this.reservation = reservation; }

    /** The live map of details: what callers put into it stays with the event. */
    public HashMap<String, String> getTaskDetails() { return taskDetails; }

    private void put(String[] keys, String[] values) {
        for (int i = 0; i < keys.length; i++) taskDetails.put(keys[i], values[i]);
    }

    /** A task. */
    public void setTaskDetails(String type, String idTipoTarefa, String tipoTarefa, String nome, String numSocio, String gestor,
                               String statusTarefa, String corTarefa, String responsavel, String idConfirmacao, String corConfirmacao,
                               String observacoes, String dataFinalTarefa, String idTarefa, String data_tarefa, String hora_tarefa,
                               String showDateTime, String numFuncionarioResponsavel, String cargoResponsavel, String temCodigo,
                               String temPt, String temDataHora, String finalizarMobile, String codigo, String idStatusTarefa,
                               String numeroTelemovel, String email, String hasApp, String profiles, String idStatusClientes,
                               String dataInscricao, String dataUltimaEntrada, String dataDeNascimento, String isPT, String archived) {
        put(new String[]{"type", "idTipoTarefa", "tipoTarefa", "nome", "numSocio", "gestor", "statusTarefa", "corTarefa", "responsavel",
                        "idConfirmacao", "corConfirmacao", "observacoes", "dataFinalTarefa", "idTarefa", "data_tarefa", "hora_tarefa",
                        "showDateTime", "numFuncionarioResponsavel", "cargoResponsavel", "temCodigo", "temPt", "temDataHora",
                        "finalizarMobile", "codigo", "idStatusTarefa", "numeroTelemovel", "email", "hasApp", "profiles",
                        "idStatusClientes", "dataInscricao", "dataUltimaEntrada", "dataDeNascimento", "isPT", "archived"},
                new String[]{type, idTipoTarefa, tipoTarefa, nome, numSocio, gestor, statusTarefa, corTarefa, responsavel, idConfirmacao,
                        corConfirmacao, observacoes, dataFinalTarefa, idTarefa, data_tarefa, hora_tarefa, showDateTime,
                        numFuncionarioResponsavel, cargoResponsavel, temCodigo, temPt, temDataHora, finalizarMobile, codigo,
                        idStatusTarefa, numeroTelemovel, email, hasApp, profiles, idStatusClientes, dataInscricao,
                        dataUltimaEntrada, dataDeNascimento, isPT, archived});
    }

    /** An employee's schedule. */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String nickname, String titulo,
                               String cargoResponsavel, String numFuncionarioResponsavel, String observacoes) {
        put(new String[]{"type", "idtipoHorario", "tipoHorario", "nickname", "titulo", "cargoResponsavel", "numFuncionarioResponsavel", "observacoes"},
                new String[]{type, idtipoHorario, tipoHorario, nickname, titulo, cargoResponsavel, numFuncionarioResponsavel, observacoes});
    }

    /** A blocked slot. */
    public void setTaskDetails(String type, String idtipoHorario, String tipoHorario, String titulo, String observacoes,
                               String employees, String taskTypes, String scheduleTypes, String id) {
        put(new String[]{"type", "idtipoHorario", "tipoHorario", "titulo", "observacoes", "employees", "taskTypes", "scheduleTypes", "id"},
                new String[]{type, idtipoHorario, tipoHorario, titulo, observacoes, employees, taskTypes, scheduleTypes, id});
    }
}

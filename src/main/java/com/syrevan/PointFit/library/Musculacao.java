/*
 * Extends SubPlanoTreino with nine more string fields for one exercise entry and stores each value
 * as given, with no parsing or checks. The constructor passes the shared fields to the superclass
 * and keeps the rest. clone builds a new instance from the getters, so the copy holds the same
 * String references.
 */
package com.syrevan.PointFit.library;

public class Musculacao extends SubPlanoTreino {
    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String musculoAgonista;
    private String idExercicioAlongamento;
    private String numeroMaq;
    private String regCarga;
    private String regCargaRM;

    /**
     * The argument order differs from the field order. figura, especificacao and idExercicio sit
     * between intervalo and musculoAgonista, and observacoes comes after numeroMaq. clone passes
     * its values in exactly this order.
     */
    public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes,
                      String intervalo, String figura, String especificacao, String idExercicio,
                      String musculoAgonista, String idExercicioAlongamento, String numeroMaq, String observacoes, String regCarga, String regCargaRM) {

        super(plano, nome, sequencia, figura, especificacao, idExercicio,observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;

        this.musculoAgonista = musculoAgonista;
        this.idExercicioAlongamento = idExercicioAlongamento;
        this.numeroMaq = numeroMaq;
        this.regCarga = regCarga;
        this.regCargaRM = regCargaRM;

    }

    public String getSeries() {
        return series;
    }

    public String getCarga() {
        return carga;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getIdExercicioAlongamento() {
        return idExercicioAlongamento;
    }

    /**
     * Returns the numeroMaq field under a longer getter name.
     */
    public String getNumeroMaquina() {
        return numeroMaq;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public String getRegCargaRM() {
        return regCargaRM;
    }

    public void setRegCarga(String carga) {
        this.regCarga = carga;
    }

    public void setRegCargaRM(String cargaRM) {
        this.regCargaRM = cargaRM;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setCarga(String carga) {
        this.carga = carga;
    }

    public void setRepeticoes(String repeticoes) {
        this.repeticoes = repeticoes;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
    }

    /**
     * Only fields that go through the constructor are copied. In the copy, video, finalizado,
     * datafinalizado, id_planoExercicio, lastRecord and imageExercise keep their defaults,
     * colapsed is true again, and the new Observable has no observers.
     */
    @Override
    public Musculacao clone() {
        return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(),
                this.getRepeticoes(), this.getIntervalo(), super.getFigura(), super.getEspecificacao(),
                super.getIdExercicio(), this.getMusculoAgonista(), this.getIdExercicioAlongamento(),
                this.getNumeroMaquina(), super.getObservacoes(),this.getRegCarga(),this.getRegCargaRM());
    }
}

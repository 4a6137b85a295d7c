/*
 * Abstract base for one exercise entry in a plan. It holds the shared fields plus view state such
 * as the collapsed flag and a loaded image. It extends Observable so watchers learn when the image
 * arrives; setImageExercise is the only setter that notifies them. Entries sort by their numeric
 * sequencia through compareTo, and each subclass supplies clone.
 */
package com.syrevan.PointFit.library;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino> {
    private char plano;
    private String nome;
    private String sequencia;
    private String figura;
    private String especificacao;
    private String observacoes;
    private String idExercicio;
    private String video;
    private Boolean finalizado;
    private Date datafinalizado;
    private Integer id_planoExercicio;
    /**
     * Stays null until the first addLastRecord call, so getLastRecord returns null rather than an
     * empty list for entries with no records.
     */
    private ArrayList<Record> lastRecord;
    /**
     * Starts true; setColapsed is the only method that changes it.
     */
    private boolean colapsed = true;
    private Bitmap imageExercise;

    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    public void addLastRecord(Record lastRecord) {
        if(this.lastRecord == null)
            this.lastRecord = new ArrayList<>();
        this.lastRecord.add(lastRecord);
    }

    public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes) {
        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.figura = figura;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
    }
    /**
     * A holder of public fields with no validation. Instances are appended to lastRecord through
     * addLastRecord.
     */
    public static class Record{
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String registo;
        public Integer idEvolucoesTreino;
        public String descricao;
        public String iconName;
        public String abreviatura;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo,Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura) {
            super();
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }
    }
    public char getPlano() {
        return plano;
    }

    public String getNome() {
        return nome;
    }

    public String getSequencia() {
        return sequencia;
    }

    /**
     * A new value changes where the entry sorts, and a non-numeric value makes compareTo throw.
     */
    public void setSequencia(String s) {
        this.sequencia = s;
    }

    public String getFigura() {
        return figura;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public boolean isColapsed() {
        return colapsed;
    }

    public void setColapsed(boolean colapsed) {
        this.colapsed = colapsed;
    }

    public String getVideo() {
        return video;
    }

    public Integer getId_planoExercicio() {
        return id_planoExercicio;
    }

    public void setId_planoExercicio(Integer id_planoExercicio) {
        this.id_planoExercicio = id_planoExercicio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Date getDatafinalizado() {
        return datafinalizado;
    }

    public void setDatafinalizado(Date datafinalizado) {
        this.datafinalizado = datafinalizado;
    }

    public void setImageExercise(Bitmap imageExercise) {
        this.imageExercise = imageExercise;
        // setChanged must come first, or notifyObservers does nothing. Observers receive a null
        // argument and must read the bitmap through getImageExercise. They run synchronously on
        // the calling thread.
        setChanged();
        notifyObservers();
    }

    public Bitmap getImageExercise() {
        return imageExercise;
    }

    @Override
    public abstract SubPlanoTreino clone();

    /**
     * sequencia must parse as an int, or this throws NumberFormatException. Equal sequences return
     * 0.
     */
    @Override
    public int compareTo(@NonNull SubPlanoTreino another) {
        // Compares numbers, not text: "2" and "10" give 2 < 10, so "2" sorts first, unlike a
        // string compare. Integer.compare also avoids the overflow that subtraction could cause.
        return Integer.compare(Integer.parseInt(this.sequencia), Integer.parseInt(another.sequencia));
    }


}

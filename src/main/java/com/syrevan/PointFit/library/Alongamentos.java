/*
 * Exercise record that extends SubPlanoTreino with three string fields: series, time and agonist
 * muscle. Only series and time have setters. clone builds a new instance by passing every getter
 * back through the constructor.
 */
package com.syrevan.PointFit.library;

public class Alongamentos extends SubPlanoTreino
{
	private String series;
	private String tempo;
	private String musculoAgonista;
	
	public Alongamentos(char plano, String nome, String sequencia, String series, String tempo, String figura, 
			String especificacao, String idExercicio, String musculoAngonista, String observacoes)
	{
		// sequencia goes to the superclass, while series is kept here as a separate field.
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.tempo = tempo;
		this.musculoAgonista = musculoAngonista;
	}
	
	public String getSeries()
	{
		return this.series;
	}
	
	public String getTempo()
	{
		return this.tempo;
	}
	
	public String getMusculoAgonista()
	{
		return this.musculoAgonista;
	}
	
	public void setSeries(String series)
	{
		this.series = series;
	}
	
	public void setTempo(String tempo)
	{
		this.tempo = tempo;
	}

	@Override
	public Alongamentos clone()
	{
		// The arguments follow the constructor's order. A field added to the class must also be
		// passed here, or clones lose it.
		return new Alongamentos(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getTempo(),
				super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), getMusculoAgonista(), super.getObservacoes());
	}
}
